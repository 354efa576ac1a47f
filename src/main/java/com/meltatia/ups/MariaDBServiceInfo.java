/*
 * Describes a MariaDB relational service for Spring Cloud, registered under the mariadb label and
 * scheme.
 */
package com.meltatia.ups;

import org.springframework.cloud.service.ServiceInfo;
import org.springframework.cloud.service.common.RelationalServiceInfo;

@ServiceInfo.ServiceLabel("mariadb")
public class MariaDBServiceInfo extends RelationalServiceInfo {
    public static final String MARIADB_SCHEME = "mariadb";

    public MariaDBServiceInfo(String id, String url) {
        // Passes a null JDBC URL; only the service URL is given.
        this(id, url, null);
    }

    public MariaDBServiceInfo(String id, String url, String jdbcUrl) {
        super(id, url, jdbcUrl, MARIADB_SCHEME);
    }
}
