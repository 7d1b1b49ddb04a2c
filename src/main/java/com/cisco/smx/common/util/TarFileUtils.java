/*
 * Builds a tar command line and runs it as a child process, waiting for it to finish.
 */
package com.cisco.smx.common.util;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Tar archives of a directory's content.
 */
public class TarFileUtils {

	/**
	 * Archives the content of sourceDirectory (not the directory itself) into archiveFilename.
	 */
	public static void createArchive(String sourceDirectory, String archiveFilename, CompressionType compression)
			throws IOException {
		File dir = new File(sourceDirectory);
		if (!dir.isDirectory()) {
			throw new IOException('"' + sourceDirectory + "\" is not a directory");
		}
		List<String> cmd = new ArrayList<String>();
		cmd.add("tar");
		cmd.add("-c");
		// An empty option is left out, because an empty string would reach tar as an extra
		// argument.
		if (!compression.getLinuxTarCommandLineOption().isEmpty()) {
			cmd.add(compression.getLinuxTarCommandLineOption());
		}
		cmd.add("-f");
		cmd.add(archiveFilename);
		// With -C and ".", tar stores the directory's entries as "./name" rather than under the
		// directory's own path.
		cmd.add("-C");
		cmd.add(sourceDirectory);
		cmd.add(".");
		// Merged output is discarded, so only the exit code shows success, and a nonzero code
		// becomes an IOException.
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		try {
			int exit = p.waitFor();
			if (exit != 0) {
				throw new IOException("tar command failed with exit code " + exit);
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new IOException("interrupted while running tar", e);
		}
	}
}
