package com.ralsalor.gadgets.api;

import com.ralsalor.gadgets.GFWProps;
import com.ralsalor.gadgets.bean.GadgetApplication;
import com.ralsalor.gadgets.utils.GadgetUtils;

import java.net.MalformedURLException;
import java.net.URL;

import org.apache.commons.lang.StringUtils;

/**
 * The public URLs of the applications' requests: PROTOCOL://HOST:PORT[/CONTEXT]/apps/NAME/ENV/.
 */
public class GadgetAPIRequestCoder {

	/**
	 * @param version a version to add to the root, or null
	 * @param secure true for an https URL whatever the public protocol
	 */
	public static URL encodeGadgetRequestURLRoot(String gadgetUniqueName, String envId, String version, boolean secure) {
		GFWProps props = GadgetUtils.getProps();
		String context = StringUtils.isEmpty(props.getPublicRalsaLorContext()) ? "" : "/" + props.getPublicRalsaLorContext();
		String path = (context + "/apps/" + gadgetUniqueName + "/" + envId + "/" + (version == null ? "" : version + "/")).replaceAll("//+", "/");
		try {
			return new URL(secure ? "https" : props.getPublicRalsaLorProtocol(), props.getPublicRalsaLorHostname(),
					Integer.parseInt(props.getPublicRalsaLorPort()), path);
		} catch (MalformedURLException e) {
			throw new IllegalStateException("The public URL settings are not valid: " + e.getMessage(), e);
		}
	}

	/** @return the URL of an action of the application, such as "fbcallback" */
	public static URL encode(GadgetApplication application, String action) {
		URL root = encodeGadgetRequestURLRoot(application.getGadget().getUniqueName(), application.getEnvironmentId(), null, false);
		try {
			return new URL(root, action);
		} catch (MalformedURLException e) {
			throw new IllegalArgumentException(e);
		}
	}
}
