package com.ralsalor.gadgets.resource;

import com.ralsalor.gadgets.bean.GadgetApplication;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

/**
 * A file of a deployed application's public folder, such as the iGoogle descriptor.xml.
 */
public class ApplicationPublicResource {

	private final File file;

	public ApplicationPublicResource(GadgetApplication application, String fileName) {
		file = new File(new File(ApplicationFolder.of(application), "public"), fileName);
	}

	public String getContent() throws IOException {
		return FileUtils.readFileToString(file, "UTF-8");
	}
}
