package com.ralsalor.gadgets;

import com.ralsalor.gadgets.utils.GadgetUtils;

import java.io.File;

/**
 * The place where the applications' resources are deployed.
 */
public class GadgetEnvironmentMgr {

	/** Makes the resources folder when it does not exist. */
	public void validateWidgetResourcesExist() {
		File root = GadgetUtils.getProps().getGadgetResourcesRoot();
		if (!root.isDirectory() && !root.mkdirs()) {
			throw new IllegalStateException("Cannot create the resources folder " + root);
		}
	}
}
