/*
 * Builds one layered configuration out of separate child sources. A lookup is answered by the
 * first child, in insertion order, that holds the key: runtime values come first, then local-dev
 * overrides, cloud, command line, filtered environment variables, JVM system properties, the git
 * and legacy children, application defaults and, if present, build metadata. The setters and
 * loaders below each write into one named settable child, so a value's priority is fixed by where
 * that child sits. The constructor also patches the shared decoder so that strings can be read as
 * regex patterns.
 */
package com.meltatia.cfg;

import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.google.common.primitives.Primitives;
import com.netflix.archaius.DefaultDecoder;
import com.netflix.archaius.api.TypeConverter;
import com.netflix.archaius.api.config.SettableConfig;
import com.netflix.archaius.api.exceptions.ConfigException;
import com.netflix.archaius.config.DefaultCompositeConfig;
import com.netflix.archaius.config.DefaultSettableConfig;
import com.netflix.archaius.config.EmptyConfig;
import com.netflix.archaius.config.MapConfig;
import com.netflix.archaius.config.SystemConfig;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;
import com.typesafe.config.ConfigParseOptions;
import com.typesafe.config.ConfigSyntax;
import com.typesafe.config.ConfigValue;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.net.URL;
import java.time.Duration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.ReflectionUtils;
import org.springframework.util.ResourceUtils;

public class ApplicationConfig extends DefaultCompositeConfig implements DynamicCompositeConfig {
	private static final Logger log = LoggerFactory.getLogger(ApplicationConfig.class);
	/**
	 * Created from this instance after every child has been added, and returned as is by
	 * factory().
	 */
	private final DynamicPropertyFactory propertyFactory;

	@SuppressWarnings({ "unchecked" })
	public ApplicationConfig(Duration refreshInterval) throws ConfigException {
		// Environment variables whose raw names start with any of these strings are kept out of
		// the environment layer. The match is case-sensitive.
		final List<String> ignorePattern = new LinkedList<>();

		ignorePattern.add("UPS_");
		ignorePattern.add("SPACE_NAME");
		ignorePattern.add("HOSTNAME");

		final Map<String, String> oldgetenv = new HashMap<>( System.getenv() );
		final Map<String, String> newgetenv = new HashMap<>();

		for (final Map.Entry<String, String> it : oldgetenv.entrySet()) {
			String oldProp = it.getKey();
			// Each kept name becomes a dotted lower-case key, e.g. DB_POOL_SIZE becomes
			// db.pool.size, so environment values can match dotted property keys.
			String newProp = oldProp.toLowerCase().replaceAll("_", ".");

			boolean allowed = true;

			for (final String s : ignorePattern) {
				if ( oldProp.startsWith( s ) ) {
					allowed = false;
					break;
				}
			}

			if ( allowed ) {
				log.trace("adding ENV prop {}={}", oldProp, newProp, it.getValue());
				newgetenv.put( newProp, it.getValue() );
			}
		}

		// Insertion order is the precedence order: a key in an earlier child hides the same key in
		// every later child. So a value from setLocalProperty beats the matching environment
		// variable, and defaults apply only when no layer above supplies the key.
		addConfig("core.RUNTIME_CFG", new DefaultSettableConfig());
		addConfig("core.LOCAL_APPLICATION_CFG", new DefaultSettableConfig());
		addConfig("core.CLOUD_CFG", new DefaultSettableConfig());
		addConfig("core.CMD_LINE_CFG", new DefaultSettableConfig());
		addConfig("core.ENV_PROPS_CFG", new MapConfig(newgetenv));
		addConfig("core.SYSTEM_PROPS_CFG", new SystemConfig());
		addConfig("core.GIT_CFG", new DefaultCompositeConfig());
		addConfig("core.LEGACY_CFG", EmptyConfig.INSTANCE);
		addConfig("core.DEFAULT_APP_CFG", new DefaultSettableConfig());
		// Build metadata is added last and only when git.properties exists, so it loses to every
		// other layer.
		addBuildMetaConfig( new DefaultSettableConfig() );
		propertyFactory = DynamicPropertyFactory.from( this );

		try {
			setDecoder( decoder() );
		}
		catch (IllegalArgumentException | IllegalAccessException err) {
			throw new ConfigException(err.getMessage(), err);
		}
	}

	@Override
	public DynamicPropertyFactory factory() {
		return propertyFactory;
	}

	@Override
	public void clearLocalProperty(String key) {
		DefaultSettableConfig c = (DefaultSettableConfig) getConfig("core.LOCAL_APPLICATION_CFG");
		c.clearProperty(key);
		log.info("clearing local prop: {}", key);
	}

	@Override
	public void setLocalProperty(String key, Object value) {
		DefaultSettableConfig c = (DefaultSettableConfig) getConfig("core.LOCAL_APPLICATION_CFG");
		c.setProperty(key, value);
		log.info("setting local prop: {} -> {}", key, value);
	}

	@Override
	public void setLocalProperties(Properties props) {
		DefaultSettableConfig c = (DefaultSettableConfig) getConfig("core.LOCAL_APPLICATION_CFG");
		c.setProperties(props);
		log.info("setting local props: {}", props);
	}

	@Override
	public void clearCmdLineParams(String key) {
		DefaultSettableConfig c = (DefaultSettableConfig) getConfig("core.CMD_LINE_CFG");
		c.clearProperty(key);
		log.info("clearing command line prop: {}", key);
	}

	@Override
	public void setCmdLineParams(String key, Object value) {
		DefaultSettableConfig c = (DefaultSettableConfig) getConfig("core.CMD_LINE_CFG");
		c.setProperty(key, value);
		log.info("setting command line prop: {} -> {}", key, value);
	}

	@Override
	public void setCmdLineParams(Properties props) {
		DefaultSettableConfig c = (DefaultSettableConfig) getConfig("core.CMD_LINE_CFG");
		c.setProperties(props);
		log.info("setting command line props: {}", props);
	}

	@Override
	public void clearDefaultProperty(String key) {
		DefaultSettableConfig c = (DefaultSettableConfig) getConfig("core.DEFAULT_APP_CFG");
		c.clearProperty(key);
		log.info("clearing default prop: {}", key);
	}

	@Override
	public void setDefaultProperty(String key, Object value) {
		SettableConfig c = (SettableConfig) getConfig("core.DEFAULT_APP_CFG");
		c.setProperty(key, value);
		log.info("setting default prop: {} -> {}", key, value);
	}

	@Override
	public void setDefaultProperties(Properties props) {
		DefaultSettableConfig c = (DefaultSettableConfig) getConfig("core.DEFAULT_APP_CFG");
		c.setProperties(props);
		log.info("setting default props: {}", props);
	}

	@Override
	public void clearAllDefaultProperties() throws ConfigException {
		// The keys are copied into a list before the child is replaced, so the log shows what is
		// dropped; a fresh empty settable child then takes the defaults name.
		log.info("clearing default cfg: {}", ImmutableList.copyOf( getConfig("core.DEFAULT_APP_CFG").getKeys() ));
		replaceConfig("core.DEFAULT_APP_CFG", new DefaultSettableConfig());
	}

	@Override
	public ApplicationConfig loadLocalDevProperties(String username) throws Exception {
		// The template files are applied before the user's files, and both write into the local
		// layer, so the user's value wins for a shared key. For a user named dev the resources
		// read are local-dev-template.* and then local-dev-dev.*.
		for (String pattern : new String[] { "template", username }) {
			String userOverrideProps = String.format("classpath:local-dev-%s.properties", pattern);
			String userOverrideCfg = String.format("classpath:local-dev-%s.conf", pattern);

			URL propsURL = null;
			URL cfgURL = null;

			// Either resource may be absent; a missing one is logged at trace level and skipped.
			try {
				propsURL = ResourceUtils.getURL(userOverrideProps);
			}
			catch (FileNotFoundException err) {
				log.trace(err.getMessage(), err);
			}

			try {
				cfgURL = ResourceUtils.getURL(userOverrideCfg);
			}
			catch (FileNotFoundException err) {
				log.trace(err.getMessage(), err);
			}

			// The .properties file is applied before the .conf file, so a key found in both ends
			// up with the .conf value.
			if ( Objects.nonNull( propsURL ) ) {
				try ( InputStream io = propsURL.openStream() ) {
					Properties tmp = new Properties();
					tmp.load( io );
					setLocalProperties( tmp );
				}
			}

			if ( Objects.nonNull( cfgURL ) ) {
				// The resource is opened as a File, so its URL must be a file: URL. It is parsed
				// as HOCON, must exist, and substitutions are resolved before the entries are
				// read.
				File file = new File( cfgURL.toURI() );
				ConfigParseOptions parseOptions = ConfigParseOptions.defaults().setAllowMissing(false).setSyntax(ConfigSyntax.CONF);
				Config typesafeConfig = ConfigFactory.parseFile( file, parseOptions ).resolve();

				// entrySet yields leaf values under their full dotted paths, so nested objects
				// arrive flattened into separate keys.
				for (Map.Entry<String, ConfigValue> entry : typesafeConfig.entrySet()) {
					String key = entry.getKey();
					Object value = entry.getValue().unwrapped();

					if ( Objects.isNull( value ) ) {
						clearLocalProperty(key);
						continue;
					}

					// Collections are stored as one delimited string that list-typed readers can
					// split again; with a comma delimiter, [1, 2, 3] becomes "1,2,3".
					if ( value instanceof List ) {
						List<?> list = (List<?>) value;
						setLocalProperty( key, Joiner.on( getListDelimiter() ).join( list ) );
					}
					else if ( value instanceof Set ) {
						Set<?> set = (Set<?>) value;
						setLocalProperty( key, Joiner.on( getListDelimiter() ).join( set ) );
					}
					else if ( value instanceof Map ) {
						Map<?, ?> map = (Map<?, ?>) value;
						// Maps become key=value pairs joined by the list delimiter in the map's
						// iteration order, e.g. {a=1, b=2} becomes a=1,b=2.
						StringBuilder builder = new StringBuilder();

						Iterator<?> it = map.entrySet().iterator();
						while ( it.hasNext() ) {
							Map.Entry<?, ?> next = (Map.Entry<?, ?>) it.next();
							builder.append( next.getKey() + "=" + next.getValue() );

							if ( it.hasNext() ) {
								builder.append( getListDelimiter() );
							}
						}

						setLocalProperty( key, builder );
					}
					else if ( Primitives.allWrapperTypes().contains( value.getClass() ) ) {
						setLocalProperty( key, value );
					}
					else {
						setLocalProperty( key, value );
					}
				}
			}
		}
		return this;
	}

	@Override
	public ApplicationConfig loadDefaultPropsFromResource(URL resource) throws IOException {
		// All loaded keys go into the defaults layer, so any other layer that holds the same key
		// wins.
		try ( InputStream io = resource.openStream() ) {
			Properties props = new Properties();
			props.load( io );
			setDefaultProperties( props );
		}
		return this;
	}

	@Override
	public ApplicationConfig loadLocalDevProperties() throws Exception {
		String username = System.getProperty("user.name");
		loadLocalDevProperties( username );
		return this;
	}

	private void addBuildMetaConfig(DefaultSettableConfig cfg) throws ConfigException {
		// Without git.properties on the classpath, the build-metadata child is never added. The
		// child is added before the load, so a read failure leaves it present but empty; I/O
		// errors are logged, not thrown.
		try ( InputStream is = getClass().getClassLoader().getResourceAsStream("git.properties") ) {
			if ( is != null ) {
				addConfig("core.BUILD_META_CFG", cfg);
				Properties props = new Properties();
				props.load(is);

				cfg.setProperties(props);
			}
		}
		catch (IOException e) {
			log.error("Can't load git build properties", e);
		}
	}

	private static DefaultDecoder decoder() throws IllegalArgumentException, IllegalAccessException {
		DefaultDecoder decoder = DefaultDecoder.INSTANCE;
		log.info("attempting to patch default codec: {}", decoder);
		// Reads the decoder's private factories list by reflection and appends a converter to it.
		// INSTANCE is shared, so the converter reaches every user of that decoder, and each call
		// appends one more.
		Field f = ReflectionUtils.findField(DefaultDecoder.class, "factories");
		f.setAccessible(true);

		@SuppressWarnings("unchecked")
		List<TypeConverter.Factory> factories = (List<TypeConverter.Factory>) f.get(decoder);

		factories.add(new TypeConverter.Factory() {
			@Override
			public Optional<TypeConverter<?>> get(Type type, TypeConverter.Registry registry) {
				// Only Pattern is handled, by compiling the raw string; returning empty leaves
				// every other type to the other factories.
				if ( type.equals(Pattern.class) ) {
					return Optional.of( Pattern::compile );
				}
				return Optional.empty();
			}
		});
		return decoder;
	}

	public static ApplicationConfig create() throws ConfigException {
		return create( Duration.ofSeconds(15) );
	}

	public static ApplicationConfig create(Duration refreshInterval) throws ConfigException {
		return new ApplicationConfig( refreshInterval );
	}

	public static ApplicationConfig create(String appId, Duration refreshInterval) throws ConfigException {
		// The app id goes into the defaults layer, so any higher layer that sets
		// cloud.application.app-id overrides it.
		ApplicationConfig cfg = create();
		cfg.setDefaultProperty("cloud.application.app-id", appId);
		return cfg;
	}
}
