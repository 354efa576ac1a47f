/*
 * Reads the instance and its services from ApplicationConfig keys once, in load, and serves them
 * to the Spring Cloud side until dispose clears them. load builds the instance info from every key
 * under cloud.application. and one ServiceInfo per matching service key, choosing its type from
 * the value's URI scheme. Services sit in a map sorted by id, so getServiceInfos lists them in id
 * order.
 */
package com.meltatia.ups;

import com.meltatia.cfg.ApplicationConfig;
import com.meltatia.cfg.ApplicationProperties;

import io.github.resilience4j.retry.RetryRegistry;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.SmartCloudConnector;
import org.springframework.cloud.app.ApplicationInstanceInfo;
import org.springframework.cloud.app.BasicApplicationInstanceInfo;
import org.springframework.cloud.service.ServiceInfo;

import reactor.core.publisher.Flux;

/**
 * Cloud connector over the application config: the instance from cloud.application.*, and one
 * service for each key service.&lt;id&gt;.uri, as MockCloud writes them or the environment gives
 * them (SERVICE_CFG_URI becomes service.cfg.uri).
 */
public class PropertiesCloudConnector implements SmartCloudConnector {
	private static final Logger log = LoggerFactory.getLogger(PropertiesCloudConnector.class);
	private static final String APP_PREFIX = "cloud.application.";
	/**
	 * The whole key must match, and .+ is greedy, so service.orders.db.uri gives id orders.db,
	 * while service.cfg.name is skipped.
	 */
	private static final Pattern SERVICE_KEY = Pattern.compile("service\\.(.+)\\.uri");

	private final Map<String, ServiceInfo> services = new ConcurrentSkipListMap<>();
	private ApplicationInstanceInfo instanceInfo;

	@Override
	public void load(ApplicationProperties properties, KeyStore keyStore, RetryRegistry retryRegistry) throws Exception {
		ApplicationConfig cfg = properties.cfg();

		Map<String, Object> app = new HashMap<>();
		for ( Iterator<String> it = cfg.getKeys( APP_PREFIX ); it.hasNext(); ) {
			String key = it.next();
			// The prefix is cut off, so cloud.application.port is stored as port, with the raw
			// property value.
			app.put( key.substring( APP_PREFIX.length() ), cfg.getRawProperty( key ) );
		}
		instanceInfo = new BasicApplicationInstanceInfo( properties.CLOUD_APP_INSTANCE_INDEX.get(), properties.CLOUD_APP_ID.get(), app );

		for ( Iterator<String> it = cfg.getKeys( "service." ); it.hasNext(); ) {
			Matcher matcher = SERVICE_KEY.matcher( it.next() );
			if ( matcher.matches() ) {
				String id = matcher.group( 1 );
				// matcher.group() is the whole key, read here as a string.
				ServiceInfo info = toServiceInfo( id, cfg.getString( matcher.group() ) );
				log.info("loaded service: {} as {}", id, info.getClass().getSimpleName());
				services.put( id, info );
			}
		}
	}

	/**
	 * A value with a scheme is a URI-based service, MariaDB for scheme mariadb; any other value is
	 * a raw payload.
	 */
	private static ServiceInfo toServiceInfo(String id, String value) {
		String scheme = null;
		try {
			scheme = new URI( value ).getScheme();
		}
		catch (URISyntaxException err) {
			log.trace(err.getMessage(), err);
		}
		if ( Objects.isNull( scheme ) ) {
			return new RawServiceInfo( id, value.getBytes( StandardCharsets.UTF_8 ) );
		}
		if ( MariaDBServiceInfo.MARIADB_SCHEME.equals( scheme ) ) {
			return new MariaDBServiceInfo( id, value );
		}
		return new PlainServiceInfo( id, value );
	}

	@Override
	public boolean isInMatchingCloud() {
		// Always true, so this connector is taken wherever it is offered.
		return true;
	}

	@Override
	public ApplicationInstanceInfo getApplicationInstanceInfo() {
		return instanceInfo;
	}

	@Override
	public List<ServiceInfo> getServiceInfos() {
		return new ArrayList<>( services.values() );
	}

	@Override
	public Flux<Map<String, ServiceInfo>> asFlux() {
		// Emits one unmodifiable view of the live map, not a snapshot.
		return Flux.just( Collections.unmodifiableMap( services ) );
	}

	@Override
	public void dispose() {
		// Afterwards getServiceInfos is empty; the instance info stays.
		services.clear();
	}
}
