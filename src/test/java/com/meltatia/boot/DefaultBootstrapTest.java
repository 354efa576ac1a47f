/*
 * Exercises DefaultBootstrap end to end against a MockCloud. Each test starts a bootstrap through
 * start(), or builds one itself, with TestConfiguration as its Spring configuration and optional
 * plugins. It then checks command-line values, platforms, services, health checks, the self-signed
 * certificate, the retry and non-blocking aspects, plugin lifecycle and the logging reset. start()
 * and the tests share the bootstrap and context fields; stop() shuts the bootstrap down after each
 * test unless the test already did so and cleared the field.
 */
package com.meltatia.boot;

import static com.meltatia.annotations.NonBlockingCallOnlyGuard.NON_BLOCKING_CALL_ONLY_MARKER;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import com.codahale.metrics.health.HealthCheck;
import com.meltatia.annotations.NonBlockingCallOnlyGuard;
import com.meltatia.annotations.Retryable;
import com.meltatia.common.SelfSignedCertificateGenerator;
import com.meltatia.di.AbstractBootstrapPlugin;
import com.meltatia.retry.RetryAspect;
import com.meltatia.ups.MariaDBServiceInfo;
import com.meltatia.ups.PlainServiceInfo;

import io.github.resilience4j.retry.RetryConfig;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLContext;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;
import org.springframework.aop.aspectj.annotation.AspectJProxyFactory;
import org.springframework.cloud.service.ServiceInfo;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

class DefaultBootstrapTest {
	private DefaultBootstrap bootstrap;
	private ConfigurableApplicationContext context;

	/**
	 * Beans the tests fetch from the context, where the aspects the bootstrap registers can wrap
	 * them.
	 */
	@Configuration
	static class TestConfiguration {
		@Bean
		Flaky flaky() {
			return new Flaky();
		}
		@Bean
		AlwaysFailing alwaysFailing() {
			return new AlwaysFailing();
		}
		/**
		 * Looked up by the bean name fourQuickAttempts from AlwaysFailing's annotation: four
		 * attempts in all, ten milliseconds apart.
		 */
		@Bean
		RetryConfig fourQuickAttempts() {
			return RetryConfig.custom().maxAttempts( 4 ).waitDuration( Duration.ofMillis( 10 ) ).build();
		}
		@Bean
		Guarded guarded() {
			return new Guarded();
		}
		@Bean
		MethodGuarded methodGuarded() {
			return new MethodGuarded();
		}
	}

	static class Flaky {
		private final AtomicInteger calls = new AtomicInteger();

		public AtomicInteger calls() {
			return calls;
		}

		@Retryable
		public String failsTwice() {
			// Calls one and two throw and the third answers, so one retried call takes three
			// attempts.
			if ( calls.incrementAndGet() <= 2 ) {
				throw new IllegalStateException( "attempt " + calls.get() );
			}
			return "answered";
		}

		/**
		 * Names no bean; the test expects the method to run once and its exception to pass
		 * through.
		 */
		@Retryable(config = "noSuchBean")
		public String unresolvedConfig() {
			calls.incrementAndGet();
			throw new IllegalStateException( "no retry" );
		}
	}

	interface Failing {
		void fail();
	}

	/**
	 * Annotated on the class rather than the method, so the retry config has to be found from the
	 * target class.
	 */
	@Retryable(config = "fourQuickAttempts")
	static class AlwaysFailing implements Failing {
		private final AtomicInteger calls = new AtomicInteger();

		public AtomicInteger calls() {
			return calls;
		}

		@Override
		public void fail() {
			calls.incrementAndGet();
			throw new IllegalStateException( "always" );
		}
	}

	/**
	 * Guarded on the class, so every method runs with the marker set.
	 */
	@NonBlockingCallOnlyGuard
	static class Guarded {
		public boolean marker() {
			return NON_BLOCKING_CALL_ONLY_MARKER.get();
		}
		public void fail() {
			throw new IllegalStateException( "guarded" );
		}
	}

	/**
	 * Only guardedMarker is annotated, so marker shows the value outside the guard.
	 */
	static class MethodGuarded {
		@NonBlockingCallOnlyGuard
		public boolean guardedMarker() {
			return NON_BLOCKING_CALL_ONLY_MARKER.get();
		}
		public boolean marker() {
			return NON_BLOCKING_CALL_ONLY_MARKER.get();
		}
	}

	static class Resource {
	}

	/**
	 * Counts how often the plugin creates and destroys its object. createOnce also reads props()
	 * to show the bootstrap is there when Guice creates the object.
	 */
	static class ResourcePlugin extends AbstractBootstrapPlugin<Resource> {
		final AtomicInteger created = new AtomicInteger();
		final AtomicInteger destroyed = new AtomicInteger();
		boolean devMode;

		ResourcePlugin() {
			super( Resource.class );
		}
		@Override
		protected Resource createOnce() {
			created.incrementAndGet();
			devMode = props().APP_DEV_MODE.get();
			return new Resource();
		}
		@Override
		protected void destroyOnce(Resource obj) {
			destroyed.incrementAndGet();
		}
	}

	/**
	 * Adds a MariaDB service orders.db to the mock before building the config, then runs with the
	 * given arguments and keeps bootstrap and context for the test.
	 */
	private DefaultBootstrap start(List<? extends BootstrapPlugin> plugins, String... args) throws Exception {
		MockCloud mock = MockCloud.newMock();
		mock.addUps( new MariaDBServiceInfo( "orders.db", "mariadb://app:pw@localhost:3306/orders" ) );
		bootstrap = new DefaultBootstrap( mock.build(), List.of( TestConfiguration.class ), plugins );
		context = bootstrap.run( args );
		return bootstrap;
	}

	/**
	 * Tests that shut down on their own set bootstrap to null, so it isn't shut down twice.
	 */
	@AfterEach
	void stop() throws Exception {
		if ( bootstrap != null ) {
			bootstrap.shutdown();
		}
	}

	@Test
	void runTakesCommandLineValuesAndShutdownDisposesPlatforms() throws Exception {
		// The bare word ignored has no leading dashes, so run only logs it; the two --key=value
		// pairs override dev mode and the secondary port.
		start( List.of(), "--app.dev.mode=false", "--cloud.application.secondary-port=9191", "ignored" );
		assertFalse( bootstrap.isDevMode() );
		assertTrue( bootstrap.isProdMode() );
		assertEquals( 9191, bootstrap.secondaryPort() );
		assertTrue( bootstrap.appId().startsWith( "app-" ) );
		// release must be the third colon-separated part of the app name.
		assertEquals( bootstrap.props().CLOUD_APP_NAME.get().split( ":" )[2], bootstrap.release() );
		assertSame( bootstrap, context.getBean( RetryAspect.class ).getBootstrap() );

		PlatformExecutorService io = bootstrap.platform( "io" );
		assertSame( io, bootstrap.platform( "io" ) );
		// Only the named platform is listed; the global one is kept apart.
		assertEquals( Map.of( "io", io ), bootstrap.platforms() );
		// One count comes from work on io and one from a task scheduled on the global platform;
		// both must run within five seconds.
		CountDownLatch latch = new CountDownLatch( 2 );
		io.work( () -> latch.countDown() );
		bootstrap.globalPlatform().schedule( latch::countDown, 10, TimeUnit.MILLISECONDS );
		assertTrue( latch.await( 5, TimeUnit.SECONDS ) );

		bootstrap.shutdown();
		assertTrue( io.isDisposed() );
		assertTrue( bootstrap.globalPlatform().isDisposed() );
		assertFalse( context.isActive() );
		// Disposing the cloud clears the connector's services, and none were added at run time, so
		// the list is empty.
		assertEquals( List.of(), bootstrap.cloud().getServiceInfos() );
		bootstrap = null;
	}

	@Test
	void servicesAreFoundAddedAndRemoved() throws Exception {
		start( List.of() );
		MariaDBServiceInfo db = (MariaDBServiceInfo) bootstrap.serviceInfoByName( "orders.db" ).blockFirst();
		// The MariaDB info moves user and password from the URI into the JDBC query string.
		assertEquals( "jdbc:mariadb://localhost:3306/orders?user=app&password=pw", db.getJdbcUrl() );
		assertSame( db, bootstrap.scopedServiceInfoByName( "orders", "db" ).blockFirst() );

		ServiceInfo search = new PlainServiceInfo( "search", "http://localhost:9200" );
		bootstrap.addUps( search );
		assertSame( search, bootstrap.serviceInfoByName( "search" ).blockFirst() );
		assertTrue( bootstrap.removeUps( search ) );
		// The first removal finds the service; the second finds nothing and returns false.
		assertFalse( bootstrap.removeUps( "search" ) );
		assertNull( bootstrap.serviceInfoByName( "search" ).blockFirst() );
	}

	@Test
	void healthCheckSkipsNonPermanentChecks() throws Exception {
		start( List.of() );
		bootstrap.registerHealthCheck( "plain", new HealthCheck() {
			@Override
			protected Result check() {
				return Result.healthy();
			}
		});
		bootstrap.registerHealthCheck( "permanent", check( true ) );
		bootstrap.registerHealthCheck( "transient", check( false ) );

		// The plain HealthCheck is kept, the non-permanent one is dropped, and the keys come back
		// sorted by name; the permanent check's unhealthy result is kept as it is.
		SortedMap<String, HealthCheck.Result> results = bootstrap.healthCheck();
		assertEquals( List.of( "permanent", "plain" ), List.copyOf( results.keySet() ) );
		assertFalse( results.get( "permanent" ).isHealthy() );
		assertTrue( results.get( "plain" ).isHealthy() );
	}

	private static AbstractHealtchCheck check(boolean permanent) {
		return new AbstractHealtchCheck() {
			@Override
			public boolean isPermanent() {
				return permanent;
			}
			@Override
			protected Result check() {
				return Result.unhealthy( "down" );
			}
		};
	}

	@Test
	void selfSignedKeyStoreIsWrittenOnceAndServesTls(@TempDir Path home) throws Exception {
		// user.home points at a temp directory so the key store file lands there; the old value is
		// restored in finally.
		String userHome = System.getProperty( "user.home" );
		System.setProperty( "user.home", home.toString() );
		try {
			start( List.of(), "--app.use.self-signed-certificate=true" );
			SSLContext ssl = bootstrap.generateSelfSignedCertificate().orElseThrow();
			assertEquals( "TLS", ssl.getProtocol() );
			ssl.createSSLEngine();

			File file = home.resolve( "self_signed_keystore" ).toFile();
			byte[] written = Files.readAllBytes( file.toPath() );
			// A second call leaves the written file byte for byte as it was.
			bootstrap.generateSelfSignedCertificate().orElseThrow();
			assertArrayEquals( written, Files.readAllBytes( file.toPath() ) );

			// Opens the written store with the generator's password; subject and issuer both equal
			// CN=host, as for a self-signed certificate.
			KeyStore keyStore = KeyStore.getInstance( file, SelfSignedCertificateGenerator.PASSWORD.toCharArray() );
			X509Certificate cert = (X509Certificate) keyStore.getCertificate( keyStore.aliases().nextElement() );
			assertEquals( "CN=" + bootstrap.props().CLOUD_APP_HOST.get(), cert.getSubjectX500Principal().getName() );
			assertEquals( cert.getSubjectX500Principal(), cert.getIssuerX500Principal() );

			// With the option off, the method gives an empty result and writes no file.
			bootstrap.cfg().setCmdLineParams( "app.use.self-signed-certificate", false );
			assertTrue( file.delete() );
			assertTrue( bootstrap.generateSelfSignedCertificate().isEmpty() );
			assertFalse( file.exists() );
		}
		finally {
			System.setProperty( "user.home", userHome );
		}
	}

	@Test
	void retryableRetriesUntilAnswerOrRunsOnceWithoutConfig() throws Exception {
		start( List.of() );
		Flaky flaky = context.getBean( Flaky.class );
		// Collects RetryAspect's log events to count the retries.
		Logger aspectLogger = (Logger) LoggerFactory.getLogger( RetryAspect.class );
		ListAppender<ILoggingEvent> retries = new ListAppender<>();
		retries.start();
		aspectLogger.addAppender( retries );
		try {
			assertEquals( "answered", flaky.failsTwice() );
			assertEquals( 3, flaky.calls().get() );
			// Reset so that the second call again fails twice before answering.
			flaky.calls().set( 0 );
			assertEquals( "answered", flaky.failsTwice() );
			// two retries a call, each logged once
			assertEquals( 4, retries.list.size() );
		}
		finally {
			aspectLogger.detachAppender( retries );
		}

		flaky.calls().set( 0 );
		// Without a config bean the call is not retried: one attempt, and the exception reaches
		// the caller.
		assertThrows( IllegalStateException.class, flaky::unresolvedConfig );
		assertEquals( 1, flaky.calls().get() );

		AlwaysFailing failing = context.getBean( AlwaysFailing.class );
		assertThrows( IllegalStateException.class, failing::fail );
		// fourQuickAttempts allows four attempts, all of which fail, and the last exception is
		// rethrown.
		assertEquals( 4, failing.calls().get() );

		// a proxy through the interface gives the interface's method, not the annotated class's
		AlwaysFailing target = new AlwaysFailing();
		AspectJProxyFactory factory = new AspectJProxyFactory( target );
		factory.addAspect( context.getBean( RetryAspect.class ) );
		Failing viaInterface = factory.getProxy();
		assertThrows( IllegalStateException.class, viaInterface::fail );
		// The target still counts four calls, so the class-level config applies through the
		// interface proxy too.
		assertEquals( 4, target.calls().get() );
	}

	@Test
	void nonBlockingGuardMarksTheCallAndRestoresTheEarlierValue() throws Exception {
		start( List.of() );
		Guarded guarded = context.getBean( Guarded.class );
		MethodGuarded methodGuarded = context.getBean( MethodGuarded.class );

		// marker() reads the thread-local while the guard holds it; the unguarded method sees
		// false.
		assertTrue( guarded.marker() );
		assertTrue( methodGuarded.guardedMarker() );
		assertFalse( methodGuarded.marker() );
		assertThrows( IllegalStateException.class, guarded::fail );
		// After a guarded call throws, the marker is back to false.
		assertFalse( NON_BLOCKING_CALL_ONLY_MARKER.get() );

		// With true set beforehand, the guard restores true rather than clearing it.
		NON_BLOCKING_CALL_ONLY_MARKER.set( true );
		try {
			guarded.marker();
			assertTrue( NON_BLOCKING_CALL_ONLY_MARKER.get() );
		}
		finally {
			// Removed so later code on this thread sees the initial value.
			NON_BLOCKING_CALL_ONLY_MARKER.remove();
		}
	}

	@Test
	void pluginObjectIsMadeAtRunAndDestroyedOnceAtShutdown() throws Exception {
		ResourcePlugin plugin = new ResourcePlugin();
		// With no configuration classes, run skips registering them; the plugin's object is made
		// when Guice builds the injector in run.
		bootstrap = new DefaultBootstrap( MockCloud.newMock().build(), List.of(), List.of( plugin ) );
		bootstrap.run( "--app.dev.mode=false" );
		assertEquals( 1, plugin.created.get() );
		assertFalse( plugin.devMode );
		assertSame( bootstrap, plugin.getBootstrap() );

		bootstrap.shutdown();
		bootstrap = null;
		// A second preDestroy after shutdown must not destroy the object again.
		plugin.preDestroy();
		assertEquals( 1, plugin.created.get() );
		assertEquals( 1, plugin.destroyed.get() );
	}

	@Test
	void squashLoggingResetsLevelsUnlessDryRun() throws Exception {
		Logger root = (Logger) LoggerFactory.getLogger( org.slf4j.Logger.ROOT_LOGGER_NAME );
		Logger noisy = (Logger) LoggerFactory.getLogger( "com.meltatia.test.noisy" );
		// The root's level is saved and restored in finally, since squashLogging changes the
		// shared logback context.
		Level rootLevel = root.getLevel();
		noisy.setLevel( Level.TRACE );
		try {
			start( List.of(), "--app.logging.reset-to=ERROR", "--app.logging.dry-run=true" );
			// A dry run only logs, so both levels stay as they were.
			bootstrap.squashLogging();
			assertEquals( Level.TRACE, noisy.getLevel() );
			assertEquals( rootLevel, root.getLevel() );

			bootstrap.cfg().setCmdLineParams( "app.logging.dry-run", false );
			// Now noisy loses its own level and inherits, and the root takes ERROR.
			bootstrap.squashLogging();
			assertNull( noisy.getLevel() );
			assertEquals( Level.ERROR, root.getLevel() );
		}
		finally {
			// Restores the levels this test changed; com.meltatia gets INFO again after the reset
			// cleared explicit levels.
			root.setLevel( rootLevel );
			noisy.setLevel( null );
			( (Logger) LoggerFactory.getLogger( "com.meltatia" ) ).setLevel( Level.INFO );
		}
	}
}
