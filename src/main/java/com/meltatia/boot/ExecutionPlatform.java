/*
 * Combines an ExecutorService and a Reactor Disposable, adding executor access and checked-task
 * running.
 */
package com.meltatia.boot;

import io.vavr.CheckedRunnable;

import java.util.concurrent.ExecutorService;

import reactor.core.Disposable;

public interface ExecutionPlatform extends ExecutorService, Disposable {
	ExecutorService executor();
	/**
	 * The Vavr CheckedRunnable task may throw checked exceptions.
	 */
	void work(CheckedRunnable runnable);
}
