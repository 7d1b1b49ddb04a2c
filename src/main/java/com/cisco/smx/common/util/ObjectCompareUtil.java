/*
 * Static helpers, no state.
 */
package com.cisco.smx.common.util;

import java.util.Arrays;

/**
 * equals and hashCode that accept nulls and compare arrays by content.
 */
public class ObjectCompareUtil {

	public static boolean equals(Object a, Object b) {
		// Wrapping both values in one-element arrays lets deepEquals handle nulls and nested
		// arrays, so two separate int[]{1} compare equal.
		return Arrays.deepEquals(new Object[] { a }, new Object[] { b });
	}

	public static int hashCode(Object obj) {
		return Arrays.deepHashCode(new Object[] { obj });
	}
}
