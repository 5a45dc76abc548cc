package com.ralsalor.gadgets.resource;

import java.io.File;

/**
 * An application's thumbnail (PNG), taken from the meta/thumbnail.png of its archives.
 */
public class GadgetThumbnailResource {

	public static final String FILE_NAME = "thumbnail.png";

	private final File file;

	public GadgetThumbnailResource(String applicationName) {
		file = new File(new GadgetDeploymentDataResource(applicationName).getDirPath(), FILE_NAME);
	}

	public File getFile() {
		return file;
	}
}
