/*
 * Builds the application runtime and owns its lifecycle. The constructor reads the config into
 * ApplicationProperties, loads the connector's instance and services into a DynamicCloud and
 * starts the global platform. run then applies command-line values, starts the Spring context,
 * hands this object to BootstrapAware beans and plugins, and lets Guice build the plugins'
 * objects. shutdown undoes this: plugins, context, named platforms, global platform, cloud.
 * Property getters read through props on every call, so values set on cfg later, such as
 * command-line ones, show up in them.
 */
package com.meltatia.boot;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;

import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.health.HealthCheck;
import com.codahale.metrics.health.HealthCheckRegistry;
import com.google.common.collect.ImmutableList;
import com.google.inject.Guice;
import com.meltatia.cfg.ApplicationConfig;
import com.meltatia.cfg.ApplicationProperties;
import com.meltatia.cfg.TypedPropertyFactory;
import com.meltatia.common.NonBlockingCallConfiguration;
import com.meltatia.di.PreDestroyable;
import com.meltatia.executor.DefaultPlatformExecutorService;
import com.meltatia.retry.RetryAspect;
import com.meltatia.ups.PropertiesCloudConnector;
import com.netflix.archaius.config.DefaultCompositeConfig;
import com.netflix.archaius.config.DefaultSettableConfig;

import io.github.resilience4j.ratelimiter.RateLimiterRegistry;
import io.github.resilience4j.retry.RetryRegistry;
import io.github.resilience4j.timelimiter.TimeLimiterRegistry;
import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.simple.SimpleMeterRegistry;
import io.opentracing.Tracer;
import io.opentracing.util.GlobalTracer;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.eclipse.jgit.api.Git;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.cloud.DynamicCloud;
import org.springframework.cloud.service.ServiceInfo;
import org.springframework.cloud.service.UriBasedServiceInfo;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Bootstrap over an {@link ApplicationConfig}: runs the application's Spring configuration
 * classes with the retry and non-blocking guard aspects, and its plugins in a Guice injector.
 */
public class DefaultBootstrap implements Bootstrap {
	private final Logger logger = LoggerFactory.getLogger( getClass() );

	private final ApplicationConfig cfg;
	private final List<Class<?>> configurations;
	private final List<BootstrapPlugin> plugins;
	private final ApplicationProperties props;

	private final MetricRegistry metricRegistry = new MetricRegistry();
	private final HealthCheckRegistry healthCheckRegistry = new HealthCheckRegistry();
	private final MeterRegistry meterRegistry = new SimpleMeterRegistry();
	private final RetryRegistry retryRegistry = RetryRegistry.ofDefaults();
	private final RateLimiterRegistry rateLimiterRegistry = RateLimiterRegistry.ofDefaults();
	private final TimeLimiterRegistry timeLimiterRegistry = TimeLimiterRegistry.ofDefaults();
	/**
	 * Starts empty: load with a null stream and password sets up an in-memory store, and without
	 * that load the key store's methods throw.
	 */
	private final KeyStore keyStore;
	private final Tracer tracer = GlobalTracer.get();
	private final DynamicCloud cloud;
	private final DefaultPlatformExecutorService globalPlatform;
	/**
	 * Named platforms made on demand by platform(); the map is concurrent so callers on several
	 * threads get one pool per name.
	 */
	private final Map<String, DefaultPlatformExecutorService> platforms = new ConcurrentHashMap<>();
	/**
	 * Set only after refresh succeeds; shutdown skips closing it while it is null.
	 */
	private ConfigurableApplicationContext context;

	/**
	 * Both lists are copied, so later changes by the caller don't reach run or shutdown, and the
	 * copy rejects null elements.
	 */
	public DefaultBootstrap(ApplicationConfig cfg, List<Class<?>> configurations, List<? extends BootstrapPlugin> plugins) throws Exception {
		this.cfg = Objects.requireNonNull( cfg );
		this.configurations = ImmutableList.copyOf( configurations );
		this.plugins = ImmutableList.copyOf( plugins );
		this.props = new ApplicationProperties( cfg );

		keyStore = KeyStore.getInstance( KeyStore.getDefaultType() );
		keyStore.load( null, null );

		PropertiesCloudConnector connector = new PropertiesCloudConnector();
		connector.load( props, keyStore, retryRegistry );
		cloud = new DynamicCloud( connector );
		globalPlatform = new DefaultPlatformExecutorService( "global", props.APP_PLATFORM_POOL_SIZE.get(), props );
	}

	/**
	 * Each --key=value argument becomes a command-line property before the context starts.
	 */
	@Override
	public ConfigurableApplicationContext run(String... args) {
		// Only --key=value reaches cfg, and the key ends at the first equals sign: --a=b=c sets a
		// to b=c, and --cloud.application.secondary-port=9191 sets that key to 9191. Anything
		// else, such as --flag or a bare word, is logged and dropped.
		for ( String arg : args ) {
			if ( arg.startsWith( "--" ) && arg.contains( "=" ) ) {
				String option = arg.substring( 2 );
				cfg.setCmdLineParams( StringUtils.substringBefore( option, "=" ), StringUtils.substringAfter( option, "=" ) );
			}
			else {
				logger.warn("ignoring argument: {}", arg);
			}
		}

		AnnotationConfigApplicationContext ctx = new AnnotationConfigApplicationContext();
		// Registered before refresh so configuration classes can inject this bootstrap as a bean.
		ctx.getBeanFactory().registerSingleton( "bootstrap", this );
		// Added before refresh so every bean the refresh creates, RetryAspect included, gets this
		// bootstrap before its init callbacks run.
		ctx.getBeanFactory().addBeanPostProcessor( new BeanPostProcessor() {
			@Override
			public Object postProcessBeforeInitialization(Object bean, String beanName) {
				if ( bean instanceof BootstrapAware ) {
					handBootstrapTo( (BootstrapAware) bean );
				}
				return bean;
			}
		});
		ctx.register( NonBlockingCallConfiguration.class );
		ctx.registerBean( RetryAspect.class );
		// Spring's register fails when given no classes, hence the guard for an empty list.
		if ( !configurations.isEmpty() ) {
			ctx.register( configurations.toArray( new Class<?>[0] ) );
		}
		ctx.refresh();
		context = ctx;

		// Plugins get the bootstrap before the injector is built, so the objects Guice creates can
		// reach props through it.
		for ( BootstrapPlugin plugin : plugins ) {
			if ( plugin instanceof BootstrapAware ) {
				handBootstrapTo( (BootstrapAware) plugin );
			}
		}
		// plugins bind their objects as eager singletons, so the injector creates them here
		Guice.createInjector( plugins );
		logger.info("started: {} release: {} in space: {}", appId(), release(), spaceName());
		return ctx;
	}

	/**
	 * A failing setBootstrap becomes an IllegalStateException, which stops refresh or run; the
	 * post-processor can't throw checked exceptions.
	 */
	private void handBootstrapTo(BootstrapAware aware) {
		try {
			aware.setBootstrap( this );
		}
		catch ( Exception err ) {
			throw new IllegalStateException( "can't hand bootstrap to: " + aware, err );
		}
	}

	@Override
	public void shutdown() throws Exception {
		// Order matters: plugins are destroyed while the context and platforms still run, and the
		// cloud goes last. This also works when run never completed.
		for ( BootstrapPlugin plugin : plugins ) {
			if ( plugin instanceof PreDestroyable ) {
				( (PreDestroyable) plugin ).preDestroy();
			}
		}
		if ( Objects.nonNull( context ) ) {
			context.close();
		}
		platforms.values().forEach( DefaultPlatformExecutorService::dispose );
		globalPlatform.dispose();
		cloud.dispose();
		logger.info("stopped: {}", appId());
	}

	@Override
	public void exit(int status) {
		// A failed shutdown is only logged, so the process still exits with the given status.
		try {
			shutdown();
		}
		catch ( Exception err ) {
			logger.error("shutdown failed", err);
		}
		System.exit( status );
	}

	@Override
	public DynamicCloud cloud() {
		return cloud;
	}

	@Override
	public String spaceName() {
		return props.CLOUD_APP_SPACE_NAME.get();
	}

	@Override
	public String appId() {
		return props.CLOUD_APP_ID.get();
	}

	/**
	 * The version part of the application name group:app:version.
	 */
	@Override
	public String release() {
		// For group:app:1.2 this gives 1.2; a name without a colon gives an empty string.
		return StringUtils.substringAfterLast( props.CLOUD_APP_NAME.get(), ":" );
	}

	@Override
	public boolean isDevMode() {
		return props.APP_DEV_MODE.get();
	}

	@Override
	public PlatformScheduledExecutorService globalPlatform() {
		return globalPlatform;
	}

	@Override
	public PlatformExecutorService platform(String name) {
		// Each name gets one pool, created on first use with APP_DYNAMIC_PLATFORM_DEFAULT_MAX_SIZE
		// threads and kept until shutdown disposes it.
		return platforms.computeIfAbsent( name, key -> new DefaultPlatformExecutorService( key, props.APP_DYNAMIC_PLATFORM_DEFAULT_MAX_SIZE.get(), props ) );
	}

	@Override
	public Map<String, DefaultPlatformExecutorService> platforms() {
		// The live map, not a copy; the global platform is not in it.
		return platforms;
	}

	@Override
	public ApplicationProperties props() {
		return props;
	}

	@Override
	public ApplicationConfig cfg() {
		return cfg;
	}

	@Override
	public KeyStore keyStore() {
		return keyStore;
	}

	@Override
	public Tracer tracer() {
		return tracer;
	}

	/**
	 * Clones the git repository of the cfg service and puts its appId/application.properties
	 * into core.GIT_CFG, replacing the one read before.
	 */
	@Override
	public void refreshCfg() throws Exception {
		// blockFirst gives null when no service has id cfg; the instanceof test covers that case
		// and also services without a URI, such as raw ones.
		ServiceInfo info = cloud.serviceInfoByName( "cfg" ).blockFirst();
		if ( !( info instanceof UriBasedServiceInfo ) ) {
			logger.warn("no cfg service, nothing to refresh");
			return;
		}
		String uri = ( (UriBasedServiceInfo) info ).getUri();
		// The path in the repository, such as app-7/application.properties, with the platform's
		// separator. It is also the name the loaded config is stored under, so a later refresh
		// replaces the earlier one.
		String name = Paths.get( appId(), TypedPropertyFactory.APPLICATION_PROPERTIES ).toString();
		File dir = Files.createTempDirectory( "cfg" ).toFile();
		// The clone is closed before finally deletes the directory; a missing file or a failed
		// clone still removes it.
		try ( Git git = Git.cloneRepository().setURI( uri ).setDirectory( dir ).call() ) {
			Properties table = new Properties();
			try ( InputStream io = Files.newInputStream( dir.toPath().resolve( name ) ) ) {
				table.load( io );
			}
			DefaultSettableConfig config = new DefaultSettableConfig();
			config.setProperties( table );
			( (DefaultCompositeConfig) cfg.getConfig( "core.GIT_CFG" ) ).replaceConfig( name, config );
			logger.info("refreshed cfg: {} from: {}", name, uri);
		}
		finally {
			FileUtils.deleteQuietly( dir );
		}
	}

	/**
	 * With app.logging.reset-to set, every logger goes back to inheriting and the root logger
	 * takes that level; with app.logging.dry-run it only logs what it would do.
	 */
	@Override
	public void squashLogging() throws Exception {
		// A null reset-to makes the method do nothing.
		String resetTo = props.APP_LOGGING_RESET_TO.get();
		if ( Objects.nonNull( resetTo ) ) {
			boolean dryRun = props.APP_LOGGING_DRY_RUN.get();
			LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();
			ch.qos.logback.classic.Logger root = loggerContext.getLogger( Logger.ROOT_LOGGER_NAME );
			for ( ch.qos.logback.classic.Logger next : loggerContext.getLoggerList() ) {
				// Loggers with no level of their own already inherit and are left alone; the root
				// is skipped here and set last.
				if ( next != root && Objects.nonNull( next.getLevel() ) ) {
					logger.info("{}resetting logger: {} from: {} to inherited", dryRun ? "(dry-run) " : "", next.getName(), next.getLevel());
					if ( !dryRun ) {
						next.setLevel( null );
					}
				}
			}
			logger.info("{}resetting root logger to: {}", dryRun ? "(dry-run) " : "", resetTo);
			if ( !dryRun ) {
				// For an unknown level name logback falls back to DEBUG.
				root.setLevel( Level.toLevel( resetTo ) );
			}
		}
	}

	@Override
	public int port() {
		return props.CLOUD_APP_PORT.get();
	}

	@Override
	public int secondaryPort() {
		return props.CLOUD_APP_SECONDARY_PORT.get();
	}

	@Override
	public int tertiaryPort() {
		return props.CLOUD_APP_TERTIARY_PORT.get();
	}

	@Override
	public MetricRegistry metricRegistry() {
		return metricRegistry;
	}

	@Override
	public MeterRegistry meterRegistry() {
		return meterRegistry;
	}

	@Override
	public void registerHealthCheck(String name, HealthCheck healthCheck) {
		healthCheckRegistry.register( name, healthCheck );
	}

	@Override
	public HealthCheckRegistry healthCheckRegistry() {
		return healthCheckRegistry;
	}

	@Override
	public RetryRegistry retryRegistry() {
		return retryRegistry;
	}

	@Override
	public RateLimiterRegistry rateLimiterRegistry() {
		return rateLimiterRegistry;
	}

	@Override
	public TimeLimiterRegistry timeLimiterRegistry() {
		return timeLimiterRegistry;
	}
}
