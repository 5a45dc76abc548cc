package com.ralsalor.gadgets.resource;

import com.ralsalor.common.type.Environment;
import com.ralsalor.gadgets.bean.GadgetApplication;
import com.ralsalor.gadgets.utils.GadgetUtils;

import java.io.File;

/**
 * Where a deployed application lies: the folder DEPLOYABLEKEY-SHA of the resources folder, which
 * holds the archive's meta, www, preview, public and bin folders.
 */
class ApplicationFolder {

	static File of(String gadgetUniqueName, Environment environment, String version, String sha) {
		String key = GadgetUtils.getWidgetService().getDeployableKey(gadgetUniqueName, environment, version);
		return new File(GadgetUtils.getProps().getGadgetResourcesRoot(), key + "-" + sha);
	}

	static File of(GadgetApplication application) {
		return of(application.getGadget().getUniqueName(), application.getEnvironment(), application.getVersion(), application.getShaHash());
	}
}
