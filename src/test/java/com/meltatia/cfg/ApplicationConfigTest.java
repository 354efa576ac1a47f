package com.meltatia.cfg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.netflix.archaius.api.config.SettableConfig;

import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

class ApplicationConfigTest {

	@Test
	void higherLayerWinsAndFallsBackWhenCleared() throws Exception {
		String key = "test.layered." + System.nanoTime();
		System.setProperty( key, "system" );
		ApplicationConfig cfg = ApplicationConfig.create();
		cfg.setDefaultProperty( key, "default" );
		assertEquals( "system", cfg.getString( key ) );
		cfg.setCmdLineParams( key, "cmd" );
		assertEquals( "cmd", cfg.getString( key ) );
		cfg.setLocalProperty( key, "local" );
		assertEquals( "local", cfg.getString( key ) );
		SettableConfig runtime = (SettableConfig) cfg.getConfig( "core.RUNTIME_CFG" );
		runtime.setProperty( key, "runtime" );
		assertEquals( "runtime", cfg.getString( key ) );

		runtime.clearProperty( key );
		cfg.clearLocalProperty( key );
		assertEquals( "cmd", cfg.getString( key ) );
		cfg.clearCmdLineParams( key );
		assertEquals( "system", cfg.getString( key ) );
		System.clearProperty( key );
		cfg.clearAllDefaultProperties();
		assertFalse( cfg.containsKey( key ) );
	}

	@Test
	void environmentNamesAreMappedBelowCommandLine() throws Exception {
		ApplicationConfig cfg = ApplicationConfig.create();
		assertEquals( System.getenv( "PATH" ), cfg.getString( "path" ) );
		cfg.setCmdLineParams( "path", "/cmd" );
		assertEquals( "/cmd", cfg.getString( "path" ) );
	}

	@Test
	void patternValuesAreDecoded() throws Exception {
		ApplicationConfig cfg = ApplicationConfig.create();
		cfg.setLocalProperty( "test.pattern", "a+b" );
		assertEquals( "a+b", cfg.get( Pattern.class, "test.pattern" ).pattern() );
		cfg.setLocalProperty( "test.pattern", "(" );
		assertThrows( RuntimeException.class, () -> cfg.get( Pattern.class, "test.pattern" ) );
	}

	@Test
	void localDevFilesLoadWithConfWinningAndListsAndMapsJoined() throws Exception {
		ApplicationConfig cfg = ApplicationConfig.create().loadLocalDevProperties( "tester" );
		ApplicationProperties props = new ApplicationProperties( cfg );

		assertEquals( 8, props.APP_PLATFORM_POOL_SIZE.get() );
		assertEquals( "proxy.from.conf", props.HTTP_PROXY.get() );
		assertEquals( "a.example,b.example", cfg.getString( "cors.allowed-origins" ) );
		assertEquals( List.of( "a.example", "b.example" ), props.CORS_ALLOWED_ORIGINS.get() );
		assertEquals( 5, cfg.getInteger( "limits.per-user" ) );
		assertEquals( Map.of( "gold", 3, "silver", 2 ), props.mapOfStringInts( "weights" ).get() );
		assertEquals( 3, cfg.getInteger( "tiers.gold" ) );
	}

	@Test
	void defaultPropertiesLoadFromResource() throws Exception {
		ApplicationConfig cfg = ApplicationConfig.create()
				.loadDefaultPropsFromResource( getClass().getResource( "/local-dev-tester.properties" ) );
		cfg.setLocalProperty( "app.platform.pool-size", 2 );
		assertEquals( 2, new ApplicationProperties( cfg ).APP_PLATFORM_POOL_SIZE.get() );
		assertEquals( "proxy.from.properties", cfg.getString( "http.proxy" ) );
	}
}
