package com.meltatia.cfg;

import com.netflix.archaius.DefaultPropertyFactory;

/**
 * Property factory over an {@link ApplicationConfig}, which it hands back through getConfig().
 */
public class DynamicPropertyFactory extends DefaultPropertyFactory {

	public DynamicPropertyFactory(ApplicationConfig config) {
		super( config );
	}

	@Override
	public ApplicationConfig getConfig() {
		return (ApplicationConfig) super.getConfig();
	}

	public static DynamicPropertyFactory from(ApplicationConfig config) {
		return new DynamicPropertyFactory( config );
	}
}
