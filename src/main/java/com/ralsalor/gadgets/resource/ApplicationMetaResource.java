/*
 * Resolves a path under the meta folder of a deployed application's DEPLOYABLEKEY-SHA folder,
 * through ApplicationFolder. The public constructor points at a named file inside it.
 */
package com.ralsalor.gadgets.resource;

import com.ralsalor.common.type.Environment;
import com.ralsalor.gadgets.bean.GadgetApplication;

import java.io.File;

/**
 * A file of a deployed application's meta folder.
 */
public class ApplicationMetaResource {

	private final File file;

	private ApplicationMetaResource(File file) {
		this.file = file;
	}

	public ApplicationMetaResource(GadgetApplication application, String fileName) {
		this(new File(new File(ApplicationFolder.of(application), "meta"), fileName));
	}

	/** @return the meta folder, which holds deployment.data */
	public static ApplicationMetaResource getDeploymentDataResource(String gadgetUniqueName, Environment environment, String version, String sha) {
		// Built from the name, environment, version and hash alone, with no GadgetApplication.
		// Here the resource is the folder itself, so getFile and getDirPath give the folder.
		return new ApplicationMetaResource(new File(ApplicationFolder.of(gadgetUniqueName, environment, version, sha), "meta"));
	}

	public File getFile() {
		return file;
	}

	public String getDirPath() {
		return file.getPath();
	}
}
