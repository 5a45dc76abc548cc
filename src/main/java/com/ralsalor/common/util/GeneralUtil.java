package com.ralsalor.common.util;

import com.ralsalor.common.lang.MapRunnable;
import com.ralsalor.common.type.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;

/**
 * Helpers of the applications' side.
 */
public class GeneralUtil {

	/** Separates the application id, the environment id and the version in a deployable name. */
	public static final String SEPARATOR = "_";

	/**
	 * @return APPID_ENVID, followed by _VERSION when a version is given
	 * @param encode true to URL-encode the name
	 */
	public static String getDeployableName(String appId, Environment environment, String version, boolean encode) {
		String name = appId + SEPARATOR + environment.getId() + (version == null ? "" : SEPARATOR + version);
		try {
			return encode ? URLEncoder.encode(name, "UTF-8") : name;
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/** @return when the first certificate of the PKCS12 file expires, in milliseconds */
	public static long getCertificateExpirationInMills(File p12, String password) throws Exception {
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		InputStream in = new FileInputStream(p12);
		try {
			keyStore.load(in, password == null ? null : password.toCharArray());
		} finally {
			in.close();
		}
		Enumeration<String> aliases = keyStore.aliases();
		return ((X509Certificate) keyStore.getCertificate(aliases.nextElement())).getNotAfter().getTime();
	}

	public static <A, B> Collection<B> map(Collection<A> values, MapRunnable<A, B> function) {
		Collection<B> mapped = new ArrayList<B>();
		for (A value : values) {
			mapped.add(function.run(value));
		}
		return mapped;
	}
}
