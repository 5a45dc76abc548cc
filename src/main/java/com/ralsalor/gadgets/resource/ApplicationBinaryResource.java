package com.ralsalor.gadgets.resource;

import com.ralsalor.common.type.Environment.EnvironmentCategory;
import com.ralsalor.gadgets.EnvironmentNotSupportedException;
import com.ralsalor.gadgets.bean.GadgetApplication;

import java.io.File;

/**
 * The installable binary of a mobile application: the file in its archive's bin folder.
 */
public class ApplicationBinaryResource {

	private final File binDir;

	public ApplicationBinaryResource(GadgetApplication application) throws EnvironmentNotSupportedException {
		EnvironmentCategory category = application.getEnvironment().getEnvironmentCategory();
		if (category != EnvironmentCategory.MOBILE && category != EnvironmentCategory.NATIVE) {
			throw new EnvironmentNotSupportedException("The " + application.getEnvironmentId() + " environment has no binary application");
		}
		binDir = new File(ApplicationFolder.of(application), "bin");
	}

	/** @return the binary, or null when the archive held none */
	public File getFile() {
		File[] files = binDir.listFiles();
		return files == null || files.length == 0 ? null : files[0];
	}
}
