package com.meltatia.boot;

/**
 * A named execution platform of the application.
 */
public interface PlatformExecutorService extends ExecutionPlatform {
}
