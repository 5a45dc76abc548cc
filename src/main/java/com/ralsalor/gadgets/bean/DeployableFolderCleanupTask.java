package com.ralsalor.gadgets.bean;

import com.ralsalor.common.type.Environment;
import com.ralsalor.common.util.GadgetApplicationStrings;
import com.ralsalor.core.clustering.ClusterSynchronizationDAO;
import com.ralsalor.gadgets.utils.GadgetUtils;

import java.io.File;

import org.apache.commons.io.FileUtils;

/**
 * Removes the folders of deployables that the resources folder keeps from an older archive: a
 * folder DEPLOYABLEKEY-SHA whose SHA is not the stored hash of its key.
 */
public class DeployableFolderCleanupTask {

	public static void cleanFolders() {
		File[] folders = GadgetUtils.getProps().getGadgetResourcesRoot().listFiles();
		for (File folder : folders == null ? new File[0] : folders) {
			GadgetApplicationStrings parts = GadgetApplicationStrings.parse(folder.getName());
			if (parts == null) {
				continue;
			}
			String key = GadgetUtils.getWidgetService().getDeployableKey(parts.getGadgetUniqueId(), Environment.get(parts.getEnvironment()),
					parts.getVersion());
			String hash = ClusterSynchronizationDAO.get().findApplicationHashByKey(key);
			if (hash != null && !folder.getName().equals(key + "-" + hash)) {
				FileUtils.deleteQuietly(folder);
			}
		}
	}
}
