/*
 * In-memory SmartCloud that turns an app id, an app name and registered user-provided services
 * into the local properties of an ApplicationConfig. Instances come from newMock or
 * fromClasspathAppProps and are set up fluently with withCfg and appPort; build then assembles the
 * properties as generated defaults, then overrides, then one service.<id>.uri entry per registered
 * service. dispose clears the registered services.
 */
package com.meltatia.boot;

import com.google.common.collect.Maps;
import com.google.common.net.HostAndPort;
import com.netflix.archaius.api.exceptions.ConfigException;
import com.meltatia.cfg.ApplicationConfig;
import com.meltatia.common.PlatformUtil;
import com.meltatia.ups.PlainServiceInfo;
import com.meltatia.ups.RawServiceInfo;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;

import org.apache.commons.lang3.RandomStringUtils;
import org.eclipse.jgit.lib.Repository;
import org.springframework.cloud.SmartCloud;
import org.springframework.cloud.service.ServiceInfo;
import org.springframework.cloud.service.UriBasedServiceInfo;
import org.springframework.util.ResourceUtils;

import reactor.core.Disposable;

public final class MockCloud implements SmartCloud, Disposable {
	/**
	 * Applied after the generated defaults in build, so appPort(8080) replaces the free port that
	 * build finds.
	 */
	private final Properties cloudPropsOverride = new Properties();
	private final ApplicationConfig cfg;

	/**
	 * Keyed by service id, so adding a service whose id is already present replaces the earlier
	 * entry.
	 */
	private final Map<String, ServiceInfo> services = Maps.newHashMap();
	private final String spaceName;
	private final String appId;
	private final String appName;

	private MockCloud(String appId, String appName) throws ConfigException {
		this.appId = Objects.requireNonNull( appId );
		this.appName = Objects.requireNonNull( appName );
		// Random four-letter space name, chosen once per instance.
		this.spaceName = RandomStringUtils.randomAlphabetic( 4 );
		// One config per instance; every build call fills and returns this same object.
		cfg = ApplicationConfig.create( Duration.ofSeconds( 30 ) );
	}

	@Override
	public void addUps(ServiceInfo info) {
		services.put( info.getId(), info );
	}

	@Override
	public boolean removeUps(String id) {
		// True only when a service with that id was present and has been removed.
		return Objects.nonNull( services.remove( id ) );
	}

	@Override
	public void dispose() {
		services.clear();
	}

	public MockCloud witCfg(int port, Repository repo) {
		return withCfg( HostAndPort.fromParts( "localhost", port ), repo );
	}

	public MockCloud withCfg(HostAndPort addr, Repository repo) {
		// Registered under the fixed id cfg, so a second withCfg call replaces the first.
		PlainServiceInfo info = new PlainServiceInfo( "cfg", PlainServiceInfo.HTTP_SCHEME, addr, null, null, repo.getIdentifier() );
		addUps( info );
		return this;
	}
	public MockCloud appPort(int port) {
		cloudPropsOverride.put( "cloud.application.port", port );
		return this;
	}

	public ApplicationConfig build() throws Exception {
		String slot = "0";
		// A free port is looked up on each build call, so two builds may report different ports
		// unless appPort overrides it.
		int port = PlatformUtil.findAvailableTcpPort();
		String hostname = PlatformUtil.detectIp();

		Properties props = new Properties();
		props.put( "cloud.application.app-id", appId );
		props.put( "cloud.application.space_name", spaceName );
		props.put( "cloud.application.host", hostname );
		props.put( "cloud.application.port", port );
		props.put( "cloud.application.instance_index", slot );
		props.put( "cloud.application.name", appName );

		props.putAll( cloudPropsOverride );

		for ( ServiceInfo info : services.values() ) {
			String uri = null;

			// The URI comes from getUri for URI-based infos and from the UTF-8 decoded payload for
			// raw infos; any other type makes build throw.
			if ( info instanceof UriBasedServiceInfo )
				uri = ( (UriBasedServiceInfo) info ).getUri();
			else if ( info instanceof RawServiceInfo )
				uri = new String( ( (RawServiceInfo) info ).getPayload(), StandardCharsets.UTF_8 );
			else
				throw new IllegalArgumentException();

			// For the service registered by withCfg the key is service.cfg.uri.
			props.put( "service." + info.getId() + ".uri", uri );
		}

		cfg.setLocalProperties( props );
		return cfg;
	}
	public static MockCloud fromClasspathAppProps() throws Exception {
		URL resource = ResourceUtils.getURL( "classpath:application.properties" );
		return fromClasspathAppProps( resource );
	}
	public static MockCloud fromClasspathAppProps(URL url) throws Exception {
		try ( InputStream io = url.openStream(); ) {
			Properties props = new Properties();
			props.load( io );
			// A missing app-id yields null here, which the constructor rejects with a
			// NullPointerException.
			String appId = props.getProperty( "cloud.application.app-id" );
			String appName = props.getProperty( "cloud.application.name", randomAppName() );
			return new MockCloud( appId, appName );
		}
	}

	public static MockCloud newMock() throws ConfigException {
		// The simple name MockCloud has 9 characters, so the id is app- followed by 9 random
		// alphanumerics.
		int length = MockCloud.class.getSimpleName().length();
		String randomAppId = "app-" + RandomStringUtils.randomAlphanumeric( length );
		return new MockCloud( randomAppId, randomAppName() );
	}

	private static String randomAppName() {
		LocalDate now = LocalDate.now( ZoneOffset.UTC );
		String randomGroup = "group-" + RandomStringUtils.randomAlphanumeric( 2 );
		String randomAppId = "app-" + RandomStringUtils.randomAlphanumeric( 4 );
		// Year, month and day are joined without padding, so month 3 and day 5 end in 35 rather
		// than 0305 and the value has no fixed width.
		String randomVersion = "" + now.getYear() + now.getMonthValue() + now.getDayOfMonth();

		// Result has the shape group-XX:app-XXXX:version, with random alphanumerics in place of
		// the Xs.
		return String.format( "%s:%s:%s", randomGroup, randomAppId, randomVersion );
	}
}
