package com.meltatia.common;

import com.codahale.metrics.MetricFilter;
import com.codahale.metrics.json.HealthCheckModule;
import com.codahale.metrics.json.MetricsModule;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.fasterxml.jackson.databind.util.StdDateFormat;
import com.fasterxml.jackson.datatype.guava.GuavaModule;
import com.fasterxml.jackson.datatype.jsonorg.JsonOrgModule;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.github.robtimus.obfuscation.jackson.databind.ObfuscationModule;

import java.util.concurrent.TimeUnit;

public class CommonObjectMapper extends BasicObjectMapper {

	public CommonObjectMapper(JsonMapper jsonMapper) {
		super(jsonMapper);
	}
	public CommonObjectMapper() {
		registerModule(new JsonOrgModule());
		registerModule(new JavaTimeModule());
		registerModule(new GuavaModule());
		registerModule(ObfuscationModule.defaultModule());
		registerModule(new HealthCheckModule());
		// Rates are reported per second and durations in milliseconds; true includes histogram and
		// timer samples, and MetricFilter.ALL keeps every metric.
		registerModule(new MetricsModule(TimeUnit.SECONDS, TimeUnit.MILLISECONDS, true, MetricFilter.ALL));
		setDateFormat(new StdDateFormat().withColonInTimeZone(true));
	}

	@Override
	public CommonObjectMapper copy() {
		// Throws unless the runtime class is exactly CommonObjectMapper, so a subclass that does
		// not override copy fails instead of being copied as this type.
		_checkInvalidCopy(CommonObjectMapper.class);
		return new CommonObjectMapper(this);
	}
}
