/*
 * A FileFilter for File.listFiles that picks plain files by name suffix.
 */
package com.cisco.smx.common.util;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts the plain files whose name ends with the extension; a null extension accepts every file.
 */
public class FileExtensionFilter implements FileFilter {
	private final String extension;

	public FileExtensionFilter(String extension) {
		this.extension = extension;
	}

	@Override
	public boolean accept(File file) {
		// Case-sensitive suffix match with no dot check: ".log" rejects "a.LOG", and "log" also
		// accepts "catalog".
		return file.isFile() && (extension == null || file.getName().endsWith(extension));
	}
}
