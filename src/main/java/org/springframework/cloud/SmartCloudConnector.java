/*
 * Extends the Spring Cloud connector with a load step that takes application properties, a key
 * store and a retry registry. It also adds a Flux of maps from names to ServiceInfo and, through
 * Disposable, a way to shut it down.
 */
package org.springframework.cloud;

import com.meltatia.cfg.ApplicationProperties;

import io.github.resilience4j.retry.RetryRegistry;

import java.security.KeyStore;
import java.util.Map;

import org.springframework.cloud.service.ServiceInfo;

import reactor.core.Disposable;
import reactor.core.publisher.Flux;

public interface SmartCloudConnector extends CloudConnector, Disposable {
	void load(ApplicationProperties properties, KeyStore keyStore, RetryRegistry retryRegistry) throws Exception;
	Flux<Map<String, ServiceInfo>> asFlux();
}
