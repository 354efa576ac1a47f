/*
 * Describes a service endpoint as a Spring Cloud URI-based service info, built either from a full
 * URI string or from separate parts that the superclass joins into one URI. The constants name the
 * http, https and dns schemes.
 */
package com.meltatia.ups;

import com.google.common.net.HostAndPort;

import org.springframework.cloud.service.UriBasedServiceInfo;

public class PlainServiceInfo extends UriBasedServiceInfo {

	public static final String HTTP_SCHEME = "http";
	public static final String HTTPS_SCHEME = "https";
	public static final String DNS_SCHEME = "dns";

	public PlainServiceInfo(String id, String uri) {
		super(id, uri);
	}
	public PlainServiceInfo(String id, String scheme, String host, int port, String username, String password, String path) {
		super(id, scheme, host, port, username, password, path);
	}
	public PlainServiceInfo(String id, String scheme, HostAndPort hostAndPort, String username, String password, String path) {
		// Guava's HostAndPort.getPort throws IllegalStateException when no port was given, so
		// these constructors need a value that carries one.
		super(id, scheme, hostAndPort.getHost(), hostAndPort.getPort(), username, password, path);
	}
	public PlainServiceInfo(String id, String scheme, HostAndPort hostAndPort) {
		// Builds the URI with no user name, password or path.
		super(id, scheme, hostAndPort.getHost(), hostAndPort.getPort(), null, null, null);
	}
}
