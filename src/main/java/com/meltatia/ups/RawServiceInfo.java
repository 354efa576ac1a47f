package com.meltatia.ups;

import java.util.Objects;

import org.springframework.cloud.service.BaseServiceInfo;

/**
 * Service info with an opaque payload instead of a URI.
 */
public class RawServiceInfo extends BaseServiceInfo {
	private final byte[] payload;

	public RawServiceInfo(String id, byte[] payload) {
		super( id );
		this.payload = Objects.requireNonNull( payload );
	}

	public byte[] getPayload() {
		return payload;
	}
}
