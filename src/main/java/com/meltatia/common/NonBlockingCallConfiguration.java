/*
 * Registers NonBlockingCallOnlyAspect as a Spring bean and turns on AspectJ auto-proxying with
 * class-based proxies, so advised beans need no interface.
 */
package com.meltatia.common;

import com.meltatia.http.NonBlockingCallOnlyAspect;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.EnableAspectJAutoProxy;

@Configuration
@EnableAspectJAutoProxy(proxyTargetClass = true)
public class NonBlockingCallConfiguration {

	@Bean
	public NonBlockingCallOnlyAspect nonBlockingCallOnlyAspect() {
		return new NonBlockingCallOnlyAspect();
	}
}
