package com.cisco.smx.common.util;

/**
 * String helpers of the eventing engine.
 */
public class StringUtils {

	/**
	 * Turns an identifier into words: "CONNECTION_EVENT" and "connectionEvent" both give
	 * "Connection Event".
	 */
	public static String toWords(String name) {
		if (name == null) {
			return null;
		}
		String spaced = name.replace('_', ' ').replaceAll("([a-z0-9])([A-Z])", "$1 $2").trim();
		StringBuilder sb = new StringBuilder();
		for (String word : spaced.split("\\s+")) {
			if (word.isEmpty()) {
				continue;
			}
			if (sb.length() > 0) {
				sb.append(' ');
			}
			sb.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1).toLowerCase());
		}
		return sb.toString();
	}
}
