/*
 * Builds a TrustManagerFactory of the platform's default algorithm from the given keystore and
 * forwards every check to the X509 trust manager it yields. With a null keystore, the factory
 * falls back to the JDK's default trust store. Client checks, server checks and accepted issuers
 * all come from that one delegate.
 */
package com.ralsalor.adapters.http.ssl;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Trusts the servers whose certificates (or their issuers) the SSL keystore holds; without a
 * keystore, the JDK's trusted certificates.
 */
public class DelegatingTrustManager implements X509TrustManager {

	private final X509TrustManager delegate;

	public DelegatingTrustManager(KeyStore keyStore) throws KeyStoreException, NoSuchAlgorithmException {
		TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		factory.init(keyStore);
		X509TrustManager found = null;
		// If the factory returns several X509 trust managers, the last one in the array is kept;
		// if it returns none, construction fails with NoSuchAlgorithmException.
		for (TrustManager manager : factory.getTrustManagers()) {
			if (manager instanceof X509TrustManager) {
				found = (X509TrustManager) manager;
			}
		}
		if (found == null) {
			throw new NoSuchAlgorithmException("No X509 trust manager");
		}
		delegate = found;
	}

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		delegate.checkClientTrusted(chain, authType);
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		// A CertificateException from the delegate passes through unchanged, which rejects the
		// server's chain in the handshake.
		delegate.checkServerTrusted(chain, authType);
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		return delegate.getAcceptedIssuers();
	}
}
