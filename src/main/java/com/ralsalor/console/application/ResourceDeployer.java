package com.ralsalor.console.application;

import com.ralsalor.common.status.Status;
import com.ralsalor.common.util.FileUtilities;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.FileUtils;
import org.jboss.resteasy.plugins.providers.multipart.InputPart;

/**
 * Deploys an uploaded archive: the part is saved to a temporary file that the widget service
 * deploys (and deletes).
 */
public class ResourceDeployer {

	/** Deploys the part; its own status is added to the given one when it succeeds. */
	public static void deployApplication(InputPart part, Status status) throws IOException {
		File dir = FileUtilities.createTemporaryDirectory("upload");
		File archive = new File(dir, "application.wlapp");
		InputStream in = part.getBody(InputStream.class, null);
		try {
			FileUtils.copyInputStreamToFile(in, archive);
		} finally {
			in.close();
		}
		try {
			Status partStatus = Status.createStatus(Status.Severity.SUCCESS);
			Services.getWidgetService().deployApplication(archive, partStatus);
			status.add(partStatus);
		} finally {
			FileUtils.deleteQuietly(dir);
		}
	}
}
