/*
 * Implementations run these operations for a store; both tar operations take a CompressionType.
 */
package com.cisco.smx.common.util;

import java.io.IOException;

/**
 * File system commands a store runs on its directories.
 */
public interface SystemCommand {

	/** @return the space used by the directory, in megabytes */
	long getSpace(String dir);

	void rmDir(String dir);

	void moveFile(String src, String dst) throws IOException;

	/**
	 * The argument order differs from expandTarArchive: the source comes first, then the archive.
	 */
	void createTarArchive(String sourceDirectory, String archiveFilename, CompressionType compression)
			throws IOException;

	void expandTarArchive(String archiveFilename, CompressionType compression, String destination)
			throws IOException;
}
