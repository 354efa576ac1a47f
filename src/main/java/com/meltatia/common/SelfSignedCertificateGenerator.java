/*
 * Generates a fresh 2048-bit RSA key pair and a self-signed X.509 certificate for the host in
 * CLOUD_APP_HOST. It returns them in a new in-memory key store under alias self-signed, with
 * PASSWORD guarding the key entry. The bootstrap must be handed in first, since the host is read
 * through it.
 */
package com.meltatia.common;

import com.meltatia.boot.AbstractBootstrapAware;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.time.Instant;
import java.util.Date;
import java.util.concurrent.Callable;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Makes a key store holding an RSA key and a self-signed certificate for the app's host.
 */
public class SelfSignedCertificateGenerator extends AbstractBootstrapAware implements Callable<KeyStore> {
	public static final String PASSWORD = "self-signed";

	@Override
	public KeyStore call() throws Exception {
		String host = bootstrap.props().CLOUD_APP_HOST.get();
		KeyPairGenerator generator = KeyPairGenerator.getInstance( "RSA" );
		generator.initialize( 2048 );
		KeyPair keyPair = generator.generateKeyPair();

		X500Name subject = new X500Name( "CN=" + host );
		Instant now = Instant.now();
		// Subject and issuer are the same name, CN=host, and the serial is the current epoch
		// milliseconds. Validity runs from one day back to 365 days ahead, so a host whose clock
		// lags by less than a day still accepts it.
		JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(
				subject,
				BigInteger.valueOf( now.toEpochMilli() ),
				Date.from( now.minus( Duration.ofDays( 1 ) ) ),
				Date.from( now.plus( Duration.ofDays( 365 ) ) ),
				subject,
				keyPair.getPublic() );
		X509Certificate certificate = new JcaX509CertificateConverter()
				.getCertificate( builder.build( new JcaContentSignerBuilder( "SHA256withRSA" ).build( keyPair.getPrivate() ) ) );
		logger.info("generated self-signed certificate for: {}", host);

		KeyStore keyStore = KeyStore.getInstance( KeyStore.getDefaultType() );
		keyStore.load( null, null );
		// Each call makes a new key and certificate; nothing is cached.
		keyStore.setKeyEntry( "self-signed", keyPair.getPrivate(), PASSWORD.toCharArray(), new Certificate[] { certificate } );
		return keyStore;
	}
}
