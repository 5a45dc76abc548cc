package com.ralsalor.gadgets.resource;

import com.ralsalor.gadgets.utils.GadgetUtils;

import java.io.File;

/**
 * The folder of an application (all its environments) in the resources folder: its thumbnail.
 */
public class GadgetDeploymentDataResource {

	private final File dir;

	public GadgetDeploymentDataResource(String gadgetName) {
		dir = new File(GadgetUtils.getProps().getGadgetResourcesRoot(), gadgetName);
	}

	public String getDirPath() {
		return dir.getPath();
	}
}
