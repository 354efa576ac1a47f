package org.springframework.cloud;

import com.meltatia.ups.UPSs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.cloud.service.ServiceInfo;

import reactor.core.publisher.Flux;

/**
 * Cloud over a {@link SmartCloudConnector}, plus services added at run time. Lives in this package
 * because the constructor of {@link Cloud} is package-private.
 */
public class DynamicCloud extends Cloud implements UPSs {
	private final SmartCloudConnector connector;
	private final Map<String, ServiceInfo> ups = new ConcurrentHashMap<>();

	public DynamicCloud(SmartCloudConnector connector) {
		super( connector, Collections.emptyList() );
		this.connector = Objects.requireNonNull( connector );
	}

	/**
	 * The connector's services followed by those added at run time.
	 */
	@Override
	public List<ServiceInfo> getServiceInfos() {
		List<ServiceInfo> infos = new ArrayList<>( super.getServiceInfos() );
		infos.addAll( ups.values() );
		return infos;
	}

	@Override
	public void addUps(ServiceInfo info) {
		ups.put( info.getId(), info );
	}

	@Override
	public boolean removeUps(String id) {
		return Objects.nonNull( ups.remove( id ) );
	}

	@Override
	public boolean removeUps(ServiceInfo info) {
		return removeUps( info.getId() );
	}

	@Override
	public <T extends ServiceInfo> Flux<ServiceInfo> serviceInfoByName(String name) {
		return Flux.fromIterable( getServiceInfos() ).filter( info -> Objects.equals( name, info.getId() ) );
	}

	@Override
	public <T extends ServiceInfo> Flux<ServiceInfo> scopedServiceInfoByName(String scope, String name) {
		return serviceInfoByName( scope + "." + name );
	}

	public void dispose() {
		connector.dispose();
	}
}
