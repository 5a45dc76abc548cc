package com.ralsalor.server.bundle.api;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

/**
 * Finds resources and classes in the server's bundles: the entries of its class path.
 */
public class RalsalorBundles {

	private static final RalsalorBundles instance = new RalsalorBundles();

	public static RalsalorBundles getInstance() {
		return instance;
	}

	private ClassLoader getClassLoader() {
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		return loader != null ? loader : RalsalorBundles.class.getClassLoader();
	}

	/**
	 * @return a stream over every copy of the named resource on the class path, the server's own
	 * copy first, so that the others can build on it
	 */
	public List<InputStream> lookupInBundles(String fileName) {
		List<InputStream> streams = new ArrayList<InputStream>();
		String ownLocation = RalsalorBundles.class.getProtectionDomain().getCodeSource().getLocation().toString();
		try {
			Enumeration<URL> urls = getClassLoader().getResources(fileName);
			while (urls.hasMoreElements()) {
				URL url = urls.nextElement();
				if (url.toString().contains(ownLocation)) {
					streams.add(0, url.openStream());
				} else {
					streams.add(url.openStream());
				}
			}
		} catch (IOException e) {
			throw new RuntimeException("Cannot read " + fileName + ": " + e, e);
		}
		return streams;
	}

	public Class<?> lookupClassInBundles(String className) throws ClassNotFoundException {
		return Class.forName(className, true, getClassLoader());
	}

	public boolean isRunningFromEclipse() {
		return false;
	}
}
