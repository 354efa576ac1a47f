package com.meltatia.ups;

import org.springframework.cloud.service.ServiceInfo;

import reactor.core.publisher.Flux;

/**
 * User-provided services: added and removed at run time, looked up by name.
 */
public interface UPSs {
	void addUps(ServiceInfo info);
	boolean removeUps(String id);
	boolean removeUps(ServiceInfo info);

	<T extends ServiceInfo> Flux<ServiceInfo> serviceInfoByName(String name);
	/**
	 * Looks up the service whose id is scope.name.
	 */
	<T extends ServiceInfo> Flux<ServiceInfo> scopedServiceInfoByName(String scope, String name);
}
