package com.ralsalor.gadgets.bean;

import com.ralsalor.common.type.Environment;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The environments and versions of an application. In an environment that keeps one version,
 * any version finds it.
 */
public class GadgetApplicationMap {

	private final Map<String, GadgetApplication> applications = new LinkedHashMap<String, GadgetApplication>();

	private static String key(Environment environment, String version) {
		return environment.isSupportMultipleVersion() ? environment.getId() + "/" + version : environment.getId();
	}

	/** @return the application of the environment and version, or null */
	public synchronized GadgetApplication get(Environment environment, String version) {
		return applications.get(key(environment, version));
	}

	synchronized void put(GadgetApplication application) {
		applications.put(key(application.getEnvironment(), application.getVersion()), application);
	}

	synchronized void remove(Environment environment, String version) {
		applications.remove(key(environment, version));
	}

	/** @return a copy of the applications */
	public synchronized Collection<GadgetApplication> values() {
		return new ArrayList<GadgetApplication>(applications.values());
	}
}
