package com.ralsalor.gadgets.resource;

import com.ralsalor.gadgets.api.GadgetAPIRequestCoder;
import com.ralsalor.gadgets.bean.GadgetApplication;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * The public URL of a file at the root of an application's web content.
 */
public class WebRootResource {

	private final URL url;

	public WebRootResource(GadgetApplication application, String fileName) {
		URL root = GadgetAPIRequestCoder.encodeGadgetRequestURLRoot(application.getGadget().getUniqueName(), application.getEnvironmentId(), null, false);
		try {
			url = new URL(root, fileName);
		} catch (MalformedURLException e) {
			throw new IllegalArgumentException(e);
		}
	}

	public URL getURL() {
		return url;
	}
}
