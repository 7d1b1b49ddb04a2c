package com.cisco.smx.common.util;

/**
 * Compression type and its options.
 */
public enum CompressionType {
	/**
	 * NONE adds no tar flag, so the tar command gets an empty option string.
	 */
	NONE("", ".tar"), GZIP("-z", ".tar.gz"), BZIP2("-j", ".tar.bz2");

	/**
	 * option that the tar command uses.
	 */
	private final String tarCommandLineOption;

	/**
	 * suffix of the archive file name.
	 */
	private final String filenameSuffix;

	CompressionType(String tarCmdLineOptn, String filenameSuffix) {
		this.tarCommandLineOption = tarCmdLineOptn;
		this.filenameSuffix = filenameSuffix;
	}

	public String getLinuxTarCommandLineOption() {
		return this.tarCommandLineOption;
	}

	public String getLinuxTarFilenameSuffix() {
		return this.filenameSuffix;
	}
}
