/*
 * Base for Guice plugins that build one object lazily and tear it down at most once. configure
 * requests member injection for this instance and binds the type to this provider as an eager
 * singleton, so get runs createOnce through a LazyInitializer on first provision and returns the
 * same object afterwards. setBootstrap must run before props is called, because props reads from
 * the bootstrap. preDestroy uses an atomic flag so that repeated or concurrent calls reach
 * destroyOnce only once.
 */
package com.meltatia.di;

import com.google.inject.Binder;
import com.google.inject.ProvisionException;
import com.meltatia.boot.Bootstrap;
import com.meltatia.boot.BootstrapAware;
import com.meltatia.boot.BootstrapPlugin;
import com.meltatia.cfg.ApplicationProperties;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Provider;

import org.apache.commons.lang3.concurrent.ConcurrentException;
import org.apache.commons.lang3.concurrent.ConcurrentInitializer;
import org.apache.commons.lang3.concurrent.LazyInitializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractBootstrapPlugin<T> implements BootstrapAware, BootstrapPlugin, ConcurrentInitializer<T>, Provider<T>, PreDestroyable {

	protected final Logger logger = LoggerFactory.getLogger( getClass() );

	protected Bootstrap bootstrap;
	private final AtomicBoolean destroyed = new AtomicBoolean();
	private final ConcurrentInitializer<T> init;
	private final Class<T> type;

	protected AbstractBootstrapPlugin(Class<T> type) {
		this.type = Objects.requireNonNull( type );

		init = new LazyInitializer<T>() {
			@Override
			protected T initialize() throws ConcurrentException {
				try {
					return createOnce();
				}
				catch ( RuntimeException err ) {
					// Unchecked exceptions pass through unchanged, and only checked ones are
					// wrapped in ConcurrentException.
					throw err;
				}
				catch ( Exception err ) {
					throw new ConcurrentException( err );
				}
			}
		};
	}

	@Override
	public void setBootstrap(Bootstrap bootstrap) throws Exception {
		this.bootstrap = Objects.requireNonNull( bootstrap );
	}

	@Override
	public Bootstrap getBootstrap() {
		return bootstrap;
	}

	@Override
	public final void preDestroy() throws Exception {
		if ( destroyed.compareAndSet( false, true ) ) {
			// init.get builds the object if it was never provisioned, so destroying may first run
			// createOnce.
			T obj = init.get();
			if ( obj != null ) {
				destroyOnce( obj );
			}
		}
	}

	@Override
	public final T get() {
		try {
			return init.get();
		}
		catch ( Exception err ) {
			// Both ConcurrentException and runtime failures from createOnce become a Guice
			// ProvisionException.
			throw new ProvisionException( "failed to configure plugin", err );
		}
	}

	@Override
	public final void configure(Binder binder) {
		binder.requestInjection( this );
		// With asEagerSingleton, Guice calls get while creating the injector, so createOnce
		// failures surface at startup.
		binder.bind( type ).toProvider( this ).asEagerSingleton();
	}

	protected ApplicationProperties props() {
		return bootstrap.props();
	}

	protected abstract T createOnce() throws Exception;

	protected abstract void destroyOnce(T obj) throws Exception;

}
