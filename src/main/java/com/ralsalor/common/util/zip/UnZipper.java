/*
 * Extracts zip archives into a destination directory, either from a file or from an already open
 * stream, through one shared stateless instance. The file variant opens the file, delegates to the
 * stream variant and closes the file afterwards.
 */
package com.ralsalor.common.util.zip;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FileUtils;

/**
 * Unpacks zip archives into folders.
 */
public class UnZipper {

	private static final UnZipper instance = new UnZipper();

	public static UnZipper getInstance() {
		return instance;
	}

	public void unpack(File zip, File destDir) throws IOException {
		InputStream in = new FileInputStream(zip);
		try {
			unpack(in, destDir);
		} finally {
			in.close();
		}
	}

	/**
	 * The ZipInputStream is never closed here, so a caller's stream stays open. Each entry name is
	 * resolved against destDir, and directory entries are created with mkdirs.
	 */
	public void unpack(InputStream in, File destDir) throws IOException {
		ZipInputStream zip = new ZipInputStream(in);
		for (ZipEntry entry; (entry = zip.getNextEntry()) != null;) {
			File file = new File(destDir, entry.getName());
			if (entry.isDirectory()) {
				file.mkdirs();
			} else {
				// FileUtils closes its input after copying. The wrapper keeps that close from
				// reaching the ZipInputStream, which would end the loop before the next entry.
				FileUtils.copyInputStreamToFile(new NonClosingInputStream(zip), file);
			}
		}
	}

	/** Lets a copy read one zip entry without closing the archive. */
	private static class NonClosingInputStream extends java.io.FilterInputStream {
		NonClosingInputStream(InputStream in) {
			super(in);
		}

		@Override
		public void close() {
		}
	}
}
