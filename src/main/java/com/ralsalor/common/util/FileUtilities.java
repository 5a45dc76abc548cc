package com.ralsalor.common.util;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

/**
 * File helpers.
 */
public class FileUtilities {

	/** @return a new empty folder in parent, named prefix + a unique number + suffix */
	public static File createTemporaryDirectory(String prefix, String suffix, File parent) {
		for (int i = 0; ; i++) {
			File dir = new File(parent, prefix + System.nanoTime() + suffix);
			if (dir.mkdirs()) {
				return dir;
			}
			if (i > 100) {
				throw new IllegalStateException("Cannot create a folder in " + parent);
			}
		}
	}

	/** @return a new empty folder in the temporary folder */
	public static File createTemporaryDirectory(String prefix) throws IOException {
		return createTemporaryDirectory(prefix, "", new File(System.getProperty("java.io.tmpdir")));
	}

	/** Deletes the file or folder on another thread. */
	public static void removeAsynchronously(final File file) {
		Thread remover = new Thread("remove " + file) {
			@Override
			public void run() {
				FileUtils.deleteQuietly(file);
			}
		};
		remover.setDaemon(true);
		remover.start();
	}
}
