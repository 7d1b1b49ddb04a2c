/*
 * Hashes a text to a 32-character hex MD5 digest, used to notice changes.
 */
package com.cisco.ngfw.configdispatcher.utils;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * Checksum of a text, used to tell whether the interface data Lina reports has changed.
 */
public class ComputeChecksumUtils {

	public static String computeChecksumForString(String data) {
		// A null text hashes like an empty one instead of throwing.
		return DigestUtils.md5Hex(data == null ? "" : data);
	}
}
