/*
 * Guice module contract that bootstrap plugins implement to add bindings.
 */
package com.meltatia.boot;

import com.google.inject.Binder;
import com.google.inject.Module;

public interface BootstrapPlugin extends Module {

	@Override
	void configure(Binder binder);

}
