package com.meltatia.boot;

/**
 * Receives the application {@link Bootstrap} once it is running.
 */
public interface BootstrapAware {
	void setBootstrap(Bootstrap bootstrap) throws Exception;
	Bootstrap getBootstrap();
}
