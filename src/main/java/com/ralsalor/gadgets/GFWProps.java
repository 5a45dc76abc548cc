package com.ralsalor.gadgets;

import com.ralsalor.server.bundle.api.RalsalorConfiguration;

import java.io.File;

/**
 * How clients reach the server (its public protocol, host, port and context), and where the
 * applications' resources are deployed, from the settings.
 */
public class GFWProps {

	private String get(String name) {
		return RalsalorConfiguration.getInstance().getProperty(name);
	}

	public String getPublicRalsaLorProtocol() {
		return get("ralsalor.public.protocol");
	}

	public String getPublicRalsaLorHostname() {
		return get("ralsalor.public.hostname");
	}

	public String getPublicRalsaLorPort() {
		return get("ralsalor.public.port");
	}

	public String getPublicRalsaLorContext() {
		return get("ralsalor.public.context");
	}

	public File getGadgetResourcesRoot() {
		return new File(get("ralsalor.resources.dir"));
	}
}
