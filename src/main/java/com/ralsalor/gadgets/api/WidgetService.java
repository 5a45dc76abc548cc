package com.ralsalor.gadgets.api;

import com.ralsalor.common.status.Status;
import com.ralsalor.common.type.Environment;
import com.ralsalor.gadgets.bean.Gadget;
import com.ralsalor.gadgets.bean.GadgetApplication;

import java.io.File;
import java.util.Collection;
import java.util.List;

/**
 * Deploys applications and keeps them.
 */
public interface WidgetService {

	Collection<Gadget> getAllGadgets();

	Gadget getGadget(String name);

	void deleteGadget(String gadgetName);

	void deleteGadgets();

	/** Deploys an uploaded archive (or a bundle of them); its outcome is added to the status. */
	List<GadgetApplication> deployApplication(File wlappFile, Status status);

	void undeployApplication(GadgetApplication gadgetApplication);

	String getDeployableKey(GadgetApplication app);

	String getDeployableKey(String appId, Environment environment, String version);

	/** Brings the resources folder in line with the applications in the database. */
	List<GadgetApplication> syncApplicationsFromDBTransaction();

	void storeGadgetApplication(GadgetApplication ga);

	void setApplicationAuthenticityCheckRule(GadgetApplication app, String action);

	void setApplicationVersionLock(GadgetApplication app, boolean locked);
}
