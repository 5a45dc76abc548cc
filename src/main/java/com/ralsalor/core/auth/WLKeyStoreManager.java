/*
 * Reads keystore settings from RalsalorConfiguration under each type's prefix and loads each
 * configured keystore on first request. The loaded keystore is cached per type in an EnumMap for
 * the life of this manager. Path and type settings are read again on every call, but a cached
 * keystore is not reloaded when they change. getKeyStore is synchronized, so the cache is filled
 * once per type even with concurrent callers.
 */
package com.ralsalor.core.auth;

import com.ralsalor.server.bundle.api.RalsalorConfiguration;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.util.EnumMap;
import java.util.Map;

/**
 * The server's keystores, each named by the settings <prefix>.path, <prefix>.type and
 * <prefix>.password: the SSL keystore for outbound HTTPS and the SOAP keystore for WS-Security.
 */
public class WLKeyStoreManager {

	public enum WLKeystoreType {
		SSL_KEYSTORE("ralsalor.ssl.keystore"),
		SOAP_KEYSTORE("ralsalor.soap.keystore");

		private final String settingsPrefix;

		private WLKeystoreType(String settingsPrefix) {
			this.settingsPrefix = settingsPrefix;
		}
	}

	private final Map<WLKeystoreType, KeyStore> keyStores = new EnumMap<WLKeystoreType, KeyStore>(WLKeystoreType.class);

	private String getSetting(WLKeystoreType type, String name) {
		String value = RalsalorConfiguration.getInstance().getProperty(type.settingsPrefix + "." + name);
		// Blank or whitespace-only values count as missing, and other values are trimmed, so "
		// ks.jks " yields "ks.jks".
		return value == null || value.trim().isEmpty() ? null : value.trim();
	}

	public boolean isKeystoreConfigured(WLKeystoreType type) {
		// Only the path decides whether a keystore is configured; its type and password may be
		// missing.
		return getPath(type) != null;
	}

	public String getPath(WLKeystoreType type) {
		return getSetting(type, "path");
	}

	public String getType(WLKeystoreType type) {
		String keystoreType = getSetting(type, "type");
		// A missing type falls back to KeyStore.getDefaultType(), the JVM's default keystore type.
		return keystoreType == null ? KeyStore.getDefaultType() : keystoreType;
	}

	/**
	 * @return the keystore, loaded on first use; null when it is not configured
	 */
	public synchronized KeyStore getKeyStore(WLKeystoreType type) {
		if (!isKeystoreConfigured(type)) {
			return null;
		}
		KeyStore keyStore = keyStores.get(type);
		if (keyStore == null) {
			String password = getSetting(type, "password");
			try {
				keyStore = KeyStore.getInstance(getType(type));
				InputStream in = new FileInputStream(getPath(type));
				try {
					// With no password setting, null is passed to load, which loads the store
					// without checking its integrity.
					keyStore.load(in, password == null ? null : password.toCharArray());
				} finally {
					in.close();
				}
			} catch (Exception e) {
				// Any failure, such as an unknown type, a missing file or a wrong password, is
				// rethrown unchecked. Nothing is cached in that case, so the next call tries to
				// load again.
				throw new RuntimeException("Cannot load the key store " + getPath(type) + " of type " + getType(type) + ": " + e, e);
			}
			keyStores.put(type, keyStore);
		}
		return keyStore;
	}
}
