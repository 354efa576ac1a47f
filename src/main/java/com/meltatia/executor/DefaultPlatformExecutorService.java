/*
 * A scheduled thread pool for one platform, made by DefaultBootstrap for the global and named
 * platforms. Its threads are daemons named name-0, name-1 and so on, and even core threads end
 * after APP_PLATFORM_MAX_IDLE without work. work runs a task and logs what it throws; dispose
 * shuts the pool down with a bounded wait.
 */
package com.meltatia.executor;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.meltatia.boot.PlatformScheduledExecutorService;
import com.meltatia.cfg.ApplicationProperties;

import io.vavr.CheckedRunnable;

import java.time.Duration;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A named scheduled thread pool; idle threads end after APP_PLATFORM_MAX_IDLE.
 */
public class DefaultPlatformExecutorService extends ScheduledThreadPoolExecutor implements PlatformScheduledExecutorService {
	private final Logger logger = LoggerFactory.getLogger( getClass() );
	private final String name;
	private final ApplicationProperties props;

	public DefaultPlatformExecutorService(String name, int poolSize, ApplicationProperties props) {
		super( poolSize, new ThreadFactoryBuilder().setNameFormat( name + "-%d" ).setDaemon( true ).build() );
		this.name = Objects.requireNonNull( name );
		this.props = Objects.requireNonNull( props );
		// The keep-alive is set first, since letting core threads time out with a zero keep-alive
		// throws.
		setKeepAliveTime( props.APP_PLATFORM_MAX_IDLE.get().toMillis(), TimeUnit.MILLISECONDS );
		allowCoreThreadTimeOut( true );
	}

	@Override
	public ExecutorService executor() {
		return this;
	}

	@Override
	public void work(CheckedRunnable runnable) {
		// Without this catch the failure would stay inside the task's future, which work never
		// hands out, and go unseen.
		execute( () -> {
			try {
				runnable.run();
			}
			catch ( Throwable err ) {
				logger.error("work failed on platform: {}", name, err);
			}
		});
	}

	/**
	 * Shuts down and waits up to APP_PLATFORM_GRACEFUL_SHUTDOWN_TIMEOUT for running tasks; those
	 * still running then are interrupted.
	 */
	@Override
	public void dispose() {
		shutdown();
		Duration timeout = props.APP_PLATFORM_GRACEFUL_SHUTDOWN_TIMEOUT.get();
		try {
			if ( !awaitTermination( timeout.toMillis(), TimeUnit.MILLISECONDS ) ) {
				logger.warn("platform: {} did not stop within: {}", name, timeout);
				shutdownNow();
			}
		}
		catch ( InterruptedException err ) {
			// Interrupted while waiting: stop the tasks now and keep the interrupt flag for the
			// caller.
			shutdownNow();
			Thread.currentThread().interrupt();
		}
	}

	@Override
	public boolean isDisposed() {
		// True as soon as shutdown has begun, even while tasks are still finishing.
		return isShutdown();
	}
}
