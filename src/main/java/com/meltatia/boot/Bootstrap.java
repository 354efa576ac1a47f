/*
 * Contract for the application runtime: lifecycle, cloud identity, executors, configuration, key
 * store, ports, metrics, health checks and resilience registries. The five user-provided service
 * operations are defaults that each forward to cloud(), so they act on whatever cloud the
 * implementation returns. Other defaults build only on the abstract accessors: healthCheck runs
 * checks from the health registry through a filter, and the self-signed helpers write a key store
 * file and load it into an SSL context when dev mode and the matching property are both on.
 */
package com.meltatia.boot;

import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.health.HealthCheck;
import com.codahale.metrics.health.HealthCheckFilter;
import com.codahale.metrics.health.HealthCheckRegistry;
import com.meltatia.cfg.ApplicationConfig;
import com.meltatia.cfg.ApplicationProperties;
import com.meltatia.common.SSL;
import com.meltatia.common.SelfSignedCertificateGenerator;
import com.meltatia.executor.DefaultPlatformExecutorService;
import com.meltatia.ups.UPSs;

import io.github.resilience4j.ratelimiter.RateLimiterRegistry;
import io.github.resilience4j.retry.RetryRegistry;
import io.github.resilience4j.timelimiter.TimeLimiterRegistry;
import io.micrometer.core.instrument.MeterRegistry;
import io.opentracing.Tracer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.security.KeyStore;
import java.util.Map;
import java.util.Optional;
import java.util.SortedMap;

import javax.net.ssl.SSLContext;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.springframework.cloud.DynamicCloud;
import org.springframework.cloud.SmartCloud;
import org.springframework.cloud.service.ServiceInfo;
import org.springframework.context.ConfigurableApplicationContext;

import reactor.core.publisher.Flux;

/**
 * top most contact into application core and runtime constraints
 *
 */
public interface Bootstrap extends SmartCloud, UPSs {
	ConfigurableApplicationContext run(String... args);
	void shutdown() throws Exception;
	void exit(int status);

	DynamicCloud cloud();
	String spaceName();
	String appId();
	String release();

	boolean isDevMode();
	/**
	 * Defined as the negation of isDevMode, so implementations supply only isDevMode and the two
	 * can never both be true.
	 */
	default boolean isProdMode() {
		return BooleanUtils.isFalse( isDevMode() );
	}

	PlatformScheduledExecutorService globalPlatform();
	PlatformExecutorService platform(String name);
	Map<String, DefaultPlatformExecutorService> platforms();

	ApplicationProperties props();
	ApplicationConfig cfg();
	KeyStore keyStore();
	Tracer tracer();

	void refreshCfg() throws Exception;
	void squashLogging() throws Exception;

	int port();
	int secondaryPort();
	int tertiaryPort();

	MetricRegistry metricRegistry();
	MeterRegistry meterRegistry();
	void registerHealthCheck(String name, HealthCheck healthCheck);
	HealthCheckRegistry healthCheckRegistry();

	RetryRegistry retryRegistry();
	RateLimiterRegistry rateLimiterRegistry();
	TimeLimiterRegistry timeLimiterRegistry();

	/**
	 * Each of these overrides calls cloud() first, so cloud() must return a non-null cloud before
	 * any of them is used.
	 */
	@Override
	default void addUps(ServiceInfo info) {
		cloud().addUps( info );
	}
	@Override
	default boolean removeUps(String id) {
		return cloud().removeUps( id );
	}
	@Override
	default boolean removeUps(ServiceInfo si) {
		return cloud().removeUps( si );
	}
	@Override
	default <T extends ServiceInfo> Flux<ServiceInfo> serviceInfoByName(String ups) {
		return cloud().serviceInfoByName( ups );
	}
	@Override
	default <T extends ServiceInfo> Flux<ServiceInfo> scopedServiceInfoByName(String scope, String name) {
		return cloud().scopedServiceInfoByName( scope, name );
	}

	default SortedMap<String, HealthCheck.Result> healthCheck() {
		// The filter keeps any check that is not an AbstractHealtchCheck; those that are run only
		// when isPermanent returns true, so non-permanent ones are left out of the sorted result.
		return healthCheckRegistry().runHealthChecks( new HealthCheckFilter() {
			@Override
			public boolean matches(String name, HealthCheck healthCheck) {
				if ( healthCheck instanceof AbstractHealtchCheck ) {
					AbstractHealtchCheck check = (AbstractHealtchCheck) healthCheck;
					return check.isPermanent();
				}
				return true;
			}
		});
	}

	// self-signed key store
	default void createSelfSignedKeyStoreIfAbsent(File file) throws Exception {
		createSelfSignedKeyStoreIfAbsent( file, SelfSignedCertificateGenerator.PASSWORD );
	}
	/**
	 * Does nothing when the file already exists, whatever password or key it holds; otherwise it
	 * generates a key store through a generator bound to this bootstrap and writes it protected
	 * with the given password.
	 */
	default void createSelfSignedKeyStoreIfAbsent(File file, String password) throws Exception {
		if ( !file.exists() ) {
			SelfSignedCertificateGenerator ssc = new SelfSignedCertificateGenerator();
			ssc.setBootstrap( this );
			KeyStore keystore = ssc.call();

			// The store is serialized into memory first, so if store throws, no file is created
			// and a later call will try again.
			try ( ByteArrayOutputStream out = new ByteArrayOutputStream() ) {
				keystore.store( out, password.toCharArray() );
				FileUtils.writeByteArrayToFile( file, out.toByteArray() );
			}
		}
	}
	default Optional<SSLContext> generateSelfSignedCertificate() throws Exception {
		// Both conditions are required: with the property on in prod mode, or in dev mode with the
		// property off, the result is empty and no file is touched.
		if ( props().APP_USE_SELF_SIGNED_CERTIFICATE.get() && isDevMode() ) {
			// Fixed location in the user home directory, such as /home/u/self_signed_keystore, so
			// the same key store is reused by later runs.
			File keystoreFile = new File( FileUtils.getUserDirectory().getAbsolutePath() + "/self_signed_keystore" );
			createSelfSignedKeyStoreIfAbsent( keystoreFile );
			SSL ssl = new SSL();
			// Loading with the default password works because the one-argument overload above
			// stored the file with that same password; a file created earlier with another
			// password would not match.
			ssl.loadKeyStore( keystoreFile, SelfSignedCertificateGenerator.PASSWORD );
			return Optional.of( ssl.build() );
		}
		return Optional.empty();
	}
}
