package com.ralsalor.gadgets.deployers.base;

import com.ralsalor.gadgets.bean.GadgetApplication;
import com.ralsalor.gadgets.resource.GadgetDeploymentDataResource;
import com.ralsalor.gadgets.resource.GadgetThumbnailResource;
import com.ralsalor.gadgets.utils.GadgetUtils;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

/**
 * Puts an application's unpacked archive in the resources folder (DEPLOYABLEKEY-SHA, and its
 * thumbnail in the application's own folder), and takes it away.
 */
public class EnvironmentDeployer {

	/**
	 * @param deployTempDir the unpacked archive
	 * @param updateDB whether the deployment writes the database; the widget service has stored
	 * the application's rows before, so nothing more is written here
	 */
	public void deploy(GadgetApplication application, File deployTempDir, boolean updateDB) throws IOException {
		String key = GadgetUtils.getWidgetService().getDeployableKey(application);
		File root = GadgetUtils.getProps().getGadgetResourcesRoot();
		removeFolders(root, key);
		FileUtils.copyDirectory(deployTempDir, new File(root, key + "-" + application.getShaHash()));
		File thumbnail = new File(deployTempDir, "meta/" + GadgetThumbnailResource.FILE_NAME);
		if (thumbnail.isFile()) {
			FileUtils.copyFile(thumbnail, new GadgetThumbnailResource(application.getGadget().getUniqueName()).getFile());
		}
	}

	/** Removes the application's folders from the resources folder. */
	public void undeploy(GadgetApplication application) {
		removeFolders(GadgetUtils.getProps().getGadgetResourcesRoot(), GadgetUtils.getWidgetService().getDeployableKey(application));
		if (application.getGadget().getGadgetApplicationMap().values().size() <= 1) {
			FileUtils.deleteQuietly(new File(new GadgetDeploymentDataResource(application.getGadget().getUniqueName()).getDirPath()));
		}
	}

	private static void removeFolders(File root, String key) {
		File[] folders = root.listFiles();
		for (File folder : folders == null ? new File[0] : folders) {
			if (folder.getName().matches(java.util.regex.Pattern.quote(key) + "--?\\d+")) {
				FileUtils.deleteQuietly(folder);
			}
		}
	}
}
