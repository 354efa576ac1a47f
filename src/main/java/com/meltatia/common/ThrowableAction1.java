/*
 * Lets a one-argument Exception-throwing action serve as a vavr CheckedConsumer, because accept
 * passes its argument to apply.
 */
package com.meltatia.common;

import io.vavr.CheckedConsumer;

public interface ThrowableAction1<T> extends CheckedConsumer<T> {
    void apply(T t) throws Exception;

    @Override
    default void accept(final T t) throws Throwable {
        apply(t);
    }
}
