package com.meltatia.boot;

import com.codahale.metrics.health.HealthCheck;

/**
 * Health check that tells whether it takes part in {@link Bootstrap#healthCheck()}; checks that
 * are not permanent are skipped there.
 */
public abstract class AbstractHealtchCheck extends HealthCheck {
	public abstract boolean isPermanent();
}
