package com.meltatia.logging;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ClassUtils {
	private static final Logger log = LoggerFactory.getLogger(ClassUtils.class);

	/**
	 * Splits the value on the separator and loads each trimmed name. A blank value gives an empty
	 * list; a name that is no Throwable class is logged and skipped.
	 */
	public static List<Class<? extends Throwable>> parseThrowableClasses(String value, String separator) {
		if ( StringUtils.isBlank( value ) ) {
			return List.of();
		}
		return Stream.of( StringUtils.split( value, separator ) )
				.map( String::trim )
				.filter( StringUtils::isNotEmpty )
				.<Class<? extends Throwable>> flatMap( name -> {
					try {
						return Stream.of( Class.forName( name ).asSubclass( Throwable.class ) );
					}
					catch ( ClassNotFoundException | ClassCastException err ) {
						log.error( "skipping {}: not a throwable class ({})", name, err.toString() );
						return Stream.empty();
					}
				})
				.collect( Collectors.toList() );
	}

	private ClassUtils() {
	}
}
