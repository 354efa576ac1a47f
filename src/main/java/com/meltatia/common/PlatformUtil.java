package com.meltatia.common;

import com.meltatia.cfg.ApplicationProperties;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.UnknownHostException;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class PlatformUtil {
	private static final Logger log = LoggerFactory.getLogger(PlatformUtil.class);

	/**
	 * A local TCP port that was free when asked; another process may take it afterwards.
	 */
	public static int findAvailableTcpPort() {
		try ( ServerSocket socket = new ServerSocket( 0 ) ) {
			return socket.getLocalPort();
		}
		catch (IOException err) {
			throw new UncheckedIOException( err );
		}
	}

	/**
	 * Address of this host's name, or the loopback address when the name does not resolve.
	 */
	public static String detectIp() {
		try {
			return InetAddress.getLocalHost().getHostAddress();
		}
		catch (UnknownHostException err) {
			log.warn("can't resolve local host name, using loopback", err);
			return InetAddress.getLoopbackAddress().getHostAddress();
		}
	}

	/**
	 * Resolves the host named by app.dns.query; without one, the address of this host.
	 */
	public static String fetchExternalIp(ApplicationProperties props) {
		String query = props.APP_DNS_QUERY.get();
		if ( Objects.isNull( query ) ) {
			return detectIp();
		}
		try {
			String ip = InetAddress.getByName( query ).getHostAddress();
			log.info("external ip: {} resolved from: {}", ip, query);
			return ip;
		}
		catch (UnknownHostException err) {
			throw new UncheckedIOException( err );
		}
	}

	private PlatformUtil() {
	}
}
