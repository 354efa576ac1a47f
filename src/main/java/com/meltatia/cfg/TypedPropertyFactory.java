/*
 * Supplies typed, live configuration properties on top of a DynamicPropertyFactory that
 * implementers provide. Each collection accessor captures its full generic type in a TypeToken and
 * asks the factory for that type, so the decoder can convert each element. It then narrows the
 * result with a cast to the raw class; the map accessors also fall back to an empty map.
 * rangeValue adds range checking and logging to a Duration property. analyze and readFieldAsMap
 * compare a properties file with the live values of an implementer's public property fields, and
 * the put helpers copy raw strings into a Guava map builder.
 */
package com.meltatia.cfg;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.google.common.collect.Range;
import com.google.common.reflect.TypeToken;
import com.netflix.archaius.api.Property;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.net.URL;
import java.time.Duration;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.reflect.FieldUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import reactor.core.scheduler.Scheduler;
import reactor.util.retry.Retry;

public interface TypedPropertyFactory {
	String APPLICATION_PROPERTIES = "application.properties";

	DynamicPropertyFactory factory();

	String externalIp();

	Retry retry(Scheduler scheduler);

	boolean warnInconsistency(String... key) throws Exception;

	/**
	 * Every typed read below goes through this one composite, so its layer precedence applies to
	 * typed values as well.
	 */
	default ApplicationConfig cfg() {
		return factory().getConfig();
	}

	default Property<List<Integer>> listOfInts(String key) {
		// The anonymous subclass keeps List<Integer> at runtime, so the factory receives the
		// element type and not just List. getRawType gives List.class, and the map step only
		// narrows the static type without converting. Unlike the map accessors, no default is
		// attached.
		@SuppressWarnings({ "serial", "unchecked" })
		TypeToken<List<Integer>> type = new TypeToken<List<Integer>>() {};
		Class<List<Integer>> rawType = (Class<List<Integer>>) type.getRawType();
		return factory().get( key, type.getType() ).map( rawType::cast );
	}

	default Property<List<Long>> listOfLongs(String key) {
		@SuppressWarnings({ "serial", "unchecked" })
		TypeToken<List<Long>> type = new TypeToken<List<Long>>() {};
		Class<List<Long>> rawType = (Class<List<Long>>) type.getRawType();
		return factory().get( key, type.getType() ).map( rawType::cast );
	}

	default Property<List<String>> listOfStrings(String key) {
		@SuppressWarnings({ "serial", "unchecked" })
		TypeToken<List<String>> type = new TypeToken<List<String>>() {};
		Class<List<String>> rawType = (Class<List<String>>) type.getRawType();
		return factory().get( key, type.getType() ).map( rawType::cast );
	}

	default Property<List<Double>> listOfDoubles(String key) {
		@SuppressWarnings({ "serial", "unchecked" })
		TypeToken<List<Double>> type = new TypeToken<List<Double>>() {};
		Class<List<Double>> rawType = (Class<List<Double>>) type.getRawType();
		return factory().get( key, type.getType() ).map( rawType::cast );
	}

	default Property<List<BigDecimal>> listOfBigDecimals(String key) {
		@SuppressWarnings({ "serial", "unchecked" })
		TypeToken<List<BigDecimal>> type = new TypeToken<List<BigDecimal>>() {};
		Class<List<BigDecimal>> rawType = (Class<List<BigDecimal>>) type.getRawType();
		return factory().get( key, type.getType() ).map( rawType::cast );
	}

	/**
	 * Each element is decoded as a LocalDate; because the result is a Set, repeated dates collapse
	 * into one.
	 */
	default Property<Set<LocalDate>> setOfLocalDates(String key) {
		@SuppressWarnings({ "serial", "unchecked" })
		TypeToken<Set<LocalDate>> type = new TypeToken<Set<LocalDate>>() {};
		Class<Set<LocalDate>> rawType = (Class<Set<LocalDate>>) type.getRawType();
		return factory().get( key, type.getType() ).map( rawType::cast );
	}

	/**
	 * Elements become Pattern only through the converter that ApplicationConfig adds to its
	 * decoder; a string that is not a valid regex makes the conversion fail.
	 */
	default Property<Set<Pattern>> setOfPatterns(String key) {
		@SuppressWarnings({ "serial", "unchecked" })
		TypeToken<Set<Pattern>> type = new TypeToken<Set<Pattern>>() {};
		Class<Set<Pattern>> rawType = (Class<Set<Pattern>>) type.getRawType();
		return factory().get( key, type.getType() ).map( rawType::cast );
	}

	default Property<Set<Integer>> setOfInts(String key) {
		@SuppressWarnings({ "serial", "unchecked" })
		TypeToken<Set<Integer>> type = new TypeToken<Set<Integer>>() {};
		Class<Set<Integer>> rawType = (Class<Set<Integer>>) type.getRawType();
		return factory().get( key, type.getType() ).map( rawType::cast );
	}

	default Property<Set<Long>> setOfLongs(String key) {
		@SuppressWarnings({ "serial", "unchecked" })
		TypeToken<Set<Long>> type = new TypeToken<Set<Long>>() {};
		Class<Set<Long>> rawType = (Class<Set<Long>>) type.getRawType();
		return factory().get( key, type.getType() ).map( rawType::cast );
	}

	default Property<Set<String>> setOfStrings(String key) {
		@SuppressWarnings({ "serial", "unchecked" })
		TypeToken<Set<String>> type = new TypeToken<Set<String>>() {};
		Class<Set<String>> rawType = (Class<Set<String>>) type.getRawType();
		return factory().get( key, type.getType() ).map( rawType::cast );
	}

	default Property<Set<Double>> setOfDoubles(String key) {
		@SuppressWarnings({ "serial", "unchecked" })
		TypeToken<Set<Double>> type = new TypeToken<Set<Double>>() {};
		Class<Set<Double>> rawType = (Class<Set<Double>>) type.getRawType();
		return factory().get( key, type.getType() ).map( rawType::cast );
	}

	default Property<Set<BigDecimal>> setOfBigDecimals(String key) {
		@SuppressWarnings({ "serial", "unchecked" })
		TypeToken<Set<BigDecimal>> type = new TypeToken<Set<BigDecimal>>() {};
		Class<Set<BigDecimal>> rawType = (Class<Set<BigDecimal>>) type.getRawType();
		return factory().get( key, type.getType() ).map( rawType::cast );
	}

	default Property<List<LocalDate>> listOfLocalDates(String key) {
		@SuppressWarnings({ "serial", "unchecked" })
		TypeToken<List<LocalDate>> type = new TypeToken<List<LocalDate>>() {};
		Class<List<LocalDate>> rawType = (Class<List<LocalDate>>) type.getRawType();
		return factory().get( key, type.getType() ).map( rawType::cast );
	}

	/**
	 * Uses the same Pattern conversion as setOfPatterns, but as a List it keeps order and
	 * duplicates.
	 */
	default Property<List<Pattern>> listOfPatterns(String key) {
		@SuppressWarnings({ "serial", "unchecked" })
		TypeToken<List<Pattern>> type = new TypeToken<List<Pattern>>() {};
		Class<List<Pattern>> rawType = (Class<List<Pattern>>) type.getRawType();
		return factory().get( key, type.getType() ).map( rawType::cast );
	}

	default Property<Map<String, String>> mapOfStringStrings(String key) {
		@SuppressWarnings({ "serial", "unchecked" })
		TypeToken<Map<String, String>> type = new TypeToken<Map<String, String>>() {};
		Class<Map<String, String>> rawType = (Class<Map<String, String>>) type.getRawType();
		// When the key is absent the property yields an empty map instead of no value.
		// Collections.emptyMap rejects writes, so a caller must copy it before changing it.
		return factory().get( key, type.getType() ).map( rawType::cast ).orElse( Collections.emptyMap() );
	}

	default Property<Map<String, Integer>> mapOfStringInts(String key) {
		@SuppressWarnings({ "serial", "unchecked" })
		TypeToken<Map<String, Integer>> type = new TypeToken<Map<String, Integer>>() {};
		Class<Map<String, Integer>> rawType = (Class<Map<String, Integer>>) type.getRawType();
		return factory().get( key, type.getType() ).map( rawType::cast ).orElse( Collections.emptyMap() );
	}

	default Property<Map<String, Long>> mapOfStringLongs(String key) {
		@SuppressWarnings({ "serial", "unchecked" })
		TypeToken<Map<String, Long>> type = new TypeToken<Map<String, Long>>() {};
		Class<Map<String, Long>> rawType = (Class<Map<String, Long>>) type.getRawType();
		return factory().get( key, type.getType() ).map( rawType::cast ).orElse( Collections.emptyMap() );
	}

	default Property<Map<String, Double>> mapOfStringDoubles(String key) {
		@SuppressWarnings({ "serial", "unchecked" })
		TypeToken<Map<String, Double>> type = new TypeToken<Map<String, Double>>() {};
		Class<Map<String, Double>> rawType = (Class<Map<String, Double>>) type.getRawType();
		return factory().get( key, type.getType() ).map( rawType::cast ).orElse( Collections.emptyMap() );
	}

	default Property<Map<String, BigDecimal>> mapOfStringBigDecimals(String key) {
		@SuppressWarnings({ "serial", "unchecked" })
		TypeToken<Map<String, BigDecimal>> type = new TypeToken<Map<String, BigDecimal>>() {};
		Class<Map<String, BigDecimal>> rawType = (Class<Map<String, BigDecimal>>) type.getRawType();
		return factory().get( key, type.getType() ).map( rawType::cast ).orElse( Collections.emptyMap() );
	}

	/**
	 * defaultValue is what the property gives when the key is absent. Values out of range are only
	 * logged as errors and are still returned; nothing is clamped or rejected.
	 */
	default Property<Duration> rangeValue(String key, Duration defaultValue, Range<Duration> boundary) {
		Logger logger = LoggerFactory.getLogger( getClass() );
		Property<Duration> prop = factory()
				.get(key, Duration.class)
				.orElse(defaultValue);
		Consumer<Duration> consumer = new Consumer<Duration>() {
			// Stays false until the first in-range value is seen, so that value is accepted
			// silently and only later in-range values are logged at info level.
			private final AtomicBoolean report = new AtomicBoolean(false);

			@Override
			public void accept(Duration t) {
				// A null value, or any value when there is no boundary, is ignored, neither validated
				// nor logged.
				if ( Objects.nonNull( t ) && Objects.nonNull( boundary ) ) {
					if ( boundary.contains( t ) ) {
						if ( report.get() ) {
							logger.info("property: {} has been accepted and validated with new value: {}", prop.getKey(), t);
						}
						report.set(true);
					}
					else {
						logger.error("property: {} is out of range: {}, new value: {}", prop.getKey(), boundary, t);
					}
				}
			}
		};
		// Running the default through the check first sets the flag when the default is in range.
		// Example with a closed range of 1s to 60s and a default of 5s: this call logs nothing and
		// sets the flag, a later update to 10s logs at info, and an update to 2m logs an error.
		// With a default of 0s, an error is logged now and the first later in-range value passes
		// without an info line.
		consumer.accept( defaultValue );

		// Without a boundary nothing is subscribed, so later updates are never checked.
		if ( Objects.nonNull( boundary ) ) {
			prop.subscribe( consumer );
			logger.debug("subscribed to: {} and will monitor value of range: {}", prop.getKey(), boundary);
		}
		return prop;
	}

	/**
	 * Prints to stderr each file key that no public property field uses. Prints to stdout as
	 * toRemove each key whose file value equals the string form of the live value. Keys whose
	 * values differ print nothing. E.g. a line a.b=5, while a.b currently reads 5, prints
	 * toRemove: a.b.
	 */
	default void analyze(URL url) throws Exception {
		final Map<String, Object> map = readFieldAsMap();
		final Properties table = new Properties();
		try ( InputStream io = url.openStream() ) {
			table.load( io );
		}

		for ( Map.Entry<Object, Object> it : table.entrySet() ) {
			final String key = it.getKey().toString();
			final String value = it.getValue().toString();
			if ( BooleanUtils.isFalse( map.containsKey( key ) ) ) {
				System.err.println( String.format("unknown: %s", key) );
				continue;
			}
			// Objects.toString turns a null live value into "null", so it matches only a file
			// value that is literally null.
			String toString = Objects.toString( map.get( key ) );

			if ( Objects.equals( toString, value ) ) {
				System.out.println( String.format("toRemove: %s", key) );
			}
		}
	}

	@SuppressWarnings("unchecked")
	default Map<String, Object> readFieldAsMap() throws IllegalAccessException {
		Map<String, Object> map = Maps.newHashMap();
		// getAllFields includes inherited fields. Every public instance field must hold a non-null
		// Property, or the cast or getKey fails. When two fields share a key, the one read last
		// wins.
		for ( Field f : FieldUtils.getAllFields( getClass() ) ) {
			if ( Modifier.isPublic( f.getModifiers() ) && BooleanUtils.isFalse( Modifier.isStatic( f.getModifiers() ) ) ) {
				Property<Object> prop = (Property<Object>) FieldUtils.readField(f, this );
				String key = prop.getKey();
				Object value = prop.get();

				map.put(key, value);
			}
		}

		// Drops every entry whose property key equals the name of a field declared in CloudOptions
		// or its superclasses; the match is against field names, not property keys.
		Arrays.asList( FieldUtils.getAllFields( CloudOptions.class ) )
				.stream()
				.map(Field::getName)
				.forEach( map::remove );
		return map;
	}

	default void putValueIfPresent(String key, ImmutableMap.Builder<String, String> map) {
		// A missing key leaves the builder untouched. A present key whose string value is null
		// throws NullPointerException. Putting the same key twice makes the builder fail with a
		// duplicate-key error when the map is built.
		if ( factory().getConfig().containsKey( key ) ) {
			final String raw = Objects.requireNonNull( factory().getConfig().getString( key ) );
			map.put( key, raw );
		}
	}

	default void putValue(String key, ImmutableMap.Builder<String, String> map, String defaultValue) {
		if ( factory().getConfig().containsKey( key ) ) {
			final String raw = Objects.requireNonNull( factory().getConfig().getString( key ) );
			map.put( key, raw );
		}
		else {
			// A null default throws NullPointerException, even though only the key is absent.
			map.put(key, Objects.requireNonNull( defaultValue ) );
		}
	}
}
