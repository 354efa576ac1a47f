package com.meltatia.cfg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import com.google.common.collect.ImmutableMap;
import com.meltatia.common.PlatformUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;

import reactor.core.scheduler.Schedulers;
import reactor.util.retry.RetryBackoffSpec;

class ApplicationPropertiesTest {
	private final ApplicationConfig cfg = ApplicationConfig.create();
	private final ApplicationProperties props = new ApplicationProperties( cfg );

	ApplicationPropertiesTest() throws Exception {
	}

	@Test
	void typedValuesFollowTheirKeysAndDefaults() {
		assertEquals( 1024, props.TCP_SOCKET_BACKLOG.get() );
		assertEquals( List.of( "Authorization", "X-Api-Key" ), props.HTTP_HEADERS_TO_MASK.get() );
		assertEquals( Duration.ofMinutes( 1 ), props.TCP_KEEP_ALIVE_TIMEOUT.get() );

		cfg.setLocalProperty( "tcp.socket.backlog", "64" );
		cfg.setLocalProperty( "http.headers.to-mask", "Cookie,X-Token" );
		cfg.setLocalProperty( "test.ints", "3,1,3" );
		assertEquals( 64, props.TCP_SOCKET_BACKLOG.get() );
		assertEquals( List.of( "Cookie", "X-Token" ), props.HTTP_HEADERS_TO_MASK.get() );
		assertEquals( Set.of( 1, 3 ), props.setOfInts( "test.ints" ).get() );
		assertEquals( Map.of(), props.mapOfStringStrings( "test.absent" ).get() );
	}

	@Test
	void durationOutOfRangeIsLoggedAndStillReturned() {
		Logger logger = (Logger) LoggerFactory.getLogger( ApplicationProperties.class );
		ListAppender<ILoggingEvent> appender = new ListAppender<>();
		appender.start();
		logger.addAppender( appender );
		try {
			cfg.setLocalProperty( "tcp.keep-alive.timeout", "PT20M" );
			assertEquals( Duration.ofMinutes( 20 ), props.TCP_KEEP_ALIVE_TIMEOUT.get() );
			assertTrue( appender.list.stream().anyMatch( e -> e.getFormattedMessage().contains( "tcp.keep-alive.timeout is out of range" ) ) );
			assertEquals( Duration.ofSeconds( 5 ), props.rangeValue( "test.unbounded", Duration.ofSeconds( 5 ), null ).get() );
		}
		finally {
			logger.detachAppender( appender );
		}
	}

	@Test
	void sentryIgnoreListsSkipUnknownClassesAndSplitOnTilde() {
		assertEquals( List.of(), props.SENTRY_ALERTS_EX_CLASSES_TO_IGNORE.get() );
		cfg.setLocalProperty( "sentry.alerts.ex.classes.to.ignore", "java.io.IOException, com.nowhere.Missing,java.lang.String" );
		cfg.setLocalProperty( "sentry.alerts.ex.msgs.to.ignore", "timed out, retrying~refused" );
		assertEquals( List.of( IOException.class ), props.SENTRY_ALERTS_EX_CLASSES_TO_IGNORE.get() );
		assertEquals( List.of( "timed out, retrying", "refused" ), props.SENTRY_ALERTS_EX_MSGS_TO_IGNORE.get() );
	}

	@Test
	void parsePatternsGivesEmptyListOnBadRegex() {
		assertEquals( 2, props.parsePatterns( "a.*,b+" ).size() );
		assertEquals( List.of(), props.parsePatterns( "ok,(" ) );
		assertEquals( List.of(), props.parsePatterns( "" ) );
	}

	@Test
	void putValueTakesConfiguredOrDefault() {
		cfg.setLocalProperty( "test.present", "here" );
		ImmutableMap.Builder<String, String> map = ImmutableMap.builder();
		props.putValue( "test.present", map, "fallback" );
		props.putValue( "test.missing", map, "fallback" );
		props.putValueIfPresent( "test.other-missing", map );
		assertEquals( Map.of( "test.present", "here", "test.missing", "fallback" ), map.build() );
	}

	@Test
	void analyzeReportsUnknownAndRedundantKeys(@TempDir Path dir) throws Exception {
		Path file = Files.writeString( dir.resolve( "app.properties" ), "tcp.socket.backlog=1024\ntcp.no-delay=false\nno.such.key=1\n" );
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ByteArrayOutputStream err = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		PrintStream stderr = System.err;
		System.setOut( new PrintStream( out, true ) );
		System.setErr( new PrintStream( err, true ) );
		try {
			props.analyze( file.toUri().toURL() );
		}
		finally {
			System.setOut( stdout );
			System.setErr( stderr );
		}
		assertEquals( "toRemove: tcp.socket.backlog", out.toString().trim() );
		assertEquals( "unknown: no.such.key", err.toString().trim() );
	}

	@Test
	void retrySpecFollowsBackoffProperties() {
		cfg.setLocalProperty( "app.backoff-retry.num", "3" );
		cfg.setLocalProperty( "app.backoff-retry.first", "PT2S" );
		cfg.setLocalProperty( "app.backoff-retry.max", "PT30S" );
		RetryBackoffSpec spec = (RetryBackoffSpec) props.retry( Schedulers.immediate() );
		assertEquals( 3, spec.maxAttempts );
		assertEquals( Duration.ofSeconds( 2 ), spec.minBackoff );
		assertEquals( Duration.ofSeconds( 30 ), spec.maxBackoff );
	}

	@Test
	void externalIpResolvesDnsQueryOrThisHost() throws Exception {
		cfg.setLocalProperty( "app.dns.query", "localhost" );
		assertEquals( "127.0.0.1", props.externalIp() );

		ApplicationProperties local = new ApplicationProperties( ApplicationConfig.create() );
		assertEquals( PlatformUtil.detectIp(), local.externalIp() );
	}
}
