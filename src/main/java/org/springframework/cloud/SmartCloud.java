package org.springframework.cloud;

import org.springframework.cloud.service.ServiceInfo;

/**
 * A cloud whose services can be added and removed by id.
 */
public interface SmartCloud {
	void addUps(ServiceInfo info);
	boolean removeUps(String id);
}
