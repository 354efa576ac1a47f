/*
 * Loads a key store file and turns it into a server TLS context. loadKeyStore must run before
 * build, whose null check on the store fails otherwise.
 */
package com.meltatia.common;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Objects;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Builds a TLS context that serves the keys of a loaded key store.
 */
public class SSL {
	private KeyStore keyStore;
	private char[] password;

	public SSL loadKeyStore(File file, String password) throws Exception {
		this.password = Objects.requireNonNull( password ).toCharArray();
		keyStore = KeyStore.getInstance( KeyStore.getDefaultType() );
		try ( InputStream io = Files.newInputStream( file.toPath() ) ) {
			keyStore.load( io, this.password );
		}
		return this;
	}

	public SSLContext build() throws Exception {
		KeyManagerFactory kmf = KeyManagerFactory.getInstance( KeyManagerFactory.getDefaultAlgorithm() );
		// The store password also unlocks the key entries, so each key must share it.
		kmf.init( Objects.requireNonNull( keyStore ), password );
		SSLContext context = SSLContext.getInstance( "TLS" );
		// Null trust managers and random source let the provider use its defaults.
		context.init( kmf.getKeyManagers(), null, null );
		return context;
	}
}
