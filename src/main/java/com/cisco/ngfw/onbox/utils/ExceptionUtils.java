/*
 * Turns a stack trace into one tab-indented line per frame, keeping only frames whose class name
 * starts with one of the given package prefixes (com.cisco.ngfw.onbox by default).
 */
package com.cisco.ngfw.onbox.utils;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Utility method to format/filter stack traces
 *
 *
 */
public class ExceptionUtils {
	final public static String DEFAULT_FILTER_PACKAGE = "com.cisco.ngfw.onbox";

	public static String filterStackTrace(Exception exception) {
		return filterStackTrace(exception.getStackTrace());
	}

	public static String filterStackTrace(StackTraceElement[] stackTrace) {
		return filterStackTrace(stackTrace, Collections.singletonList(DEFAULT_FILTER_PACKAGE));
	}

	public static String filterStackTrace(Exception exception, List<String> filterPackages) {
		return filterStackTrace(exception.getStackTrace(), filterPackages);
	}
	
	public static String filterStackTrace(StackTraceElement[] stackTrace, List<String> filterPackages) {

		return Stream.of(stackTrace)
				.filter(ste -> filterPackages.stream().anyMatch(
						filterPackage -> ste.getClassName().startsWith(filterPackage)))
				.map(ste -> String.format("\t%s.%s:%d",
						ste.getClassName(),
						ste.getMethodName(),
						ste.getLineNumber()))
				.collect(Collectors.joining("\n"));
	}
}
