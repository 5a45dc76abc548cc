package com.ralsalor.gadgets.resource;

import com.ralsalor.gadgets.api.GadgetAPIRequestCoder;
import com.ralsalor.gadgets.bean.GadgetApplication;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * The public URL of an application's web content, or of a path in it.
 */
public class WebResource {

	public static final String MAIN_FILE = "index.html";

	private final GadgetApplication application;
	private final String path;

	/** @param path a path in the application's web content, or null for the application itself */
	public WebResource(GadgetApplication application, String path) {
		this.application = application;
		this.path = path;
	}

	/** @return the main file of a skin */
	public static WebResource getMainFileResource(GadgetApplication application, String skin) {
		return new WebResource(application, skin + "/" + MAIN_FILE);
	}

	public URL getURL() throws MalformedURLException {
		URL root = GadgetAPIRequestCoder.encodeGadgetRequestURLRoot(application.getGadget().getUniqueName(), application.getEnvironmentId(), null, false);
		return path == null ? root : new URL(root, path);
	}
}
