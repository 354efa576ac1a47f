package com.meltatia.cfg;

/**
 * Cloud options; a property whose key equals one of its field names is left out of
 * {@link TypedPropertyFactory#readFieldAsMap()}. It holds no options yet.
 */
public final class CloudOptions {
	private CloudOptions() {
	}
}
