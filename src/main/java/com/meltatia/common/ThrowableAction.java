/*
 * Lets an Exception-throwing action serve as a vavr CheckedRunnable, because run simply calls
 * apply.
 */
package com.meltatia.common;

import io.vavr.CheckedRunnable;

public interface ThrowableAction extends CheckedRunnable {
    void apply() throws Exception;

    @Override
    default void run() throws Throwable {
        apply();
    }
}
