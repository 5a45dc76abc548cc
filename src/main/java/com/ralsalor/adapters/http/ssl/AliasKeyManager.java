/*
 * Loads the private key and certificate chain of one alias at construction. It then answers every
 * client alias question with that alias, and returns the key and chain only when asked by that
 * exact name. The server alias methods return null, so it offers no server identity.
 */
package com.ralsalor.adapters.http.ssl;

import java.net.Socket;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.X509ExtendedKeyManager;

/**
 * Offers the client certificate of one keystore alias in the TLS handshake.
 */
public class AliasKeyManager extends X509ExtendedKeyManager {

	private final String alias;
	private final PrivateKey privateKey;
	private final X509Certificate[] certificateChain;

	public AliasKeyManager(KeyStore keyStore, String alias, String password)
			throws UnrecoverableKeyException, KeyStoreException, NoSuchAlgorithmException {
		this.alias = alias;
		// password must not be null, since toCharArray is called on it. getKey returns null when
		// the alias is absent or holds no key, and that case is turned into a KeyStoreException
		// naming the alias.
		this.privateKey = (PrivateKey) keyStore.getKey(alias, password.toCharArray());
		if (privateKey == null) {
			throw new KeyStoreException("No key for alias " + alias + " in the SSL keystore");
		}
		// Every entry of the alias's chain must be an X509Certificate, or the cast in the copy
		// throws ClassCastException.
		Certificate[] chain = keyStore.getCertificateChain(alias);
		certificateChain = new X509Certificate[chain.length];
		for (int i = 0; i < chain.length; i++) {
			certificateChain[i] = (X509Certificate) chain[i];
		}
	}

	@Override
	public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
		return alias;
	}

	@Override
	public String chooseEngineClientAlias(String[] keyType, Principal[] issuers, SSLEngine engine) {
		return alias;
	}

	@Override
	public String[] getClientAliases(String keyType, Principal[] issuers) {
		return new String[] { alias };
	}

	@Override
	public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
		return null;
	}

	@Override
	public String[] getServerAliases(String keyType, Principal[] issuers) {
		return null;
	}

	@Override
	public X509Certificate[] getCertificateChain(String alias) {
		// Compares with this.alias.equals, so a null or different alias yields null rather than an
		// exception.
		return this.alias.equals(alias) ? certificateChain : null;
	}

	@Override
	public PrivateKey getPrivateKey(String alias) {
		return this.alias.equals(alias) ? privateKey : null;
	}
}
