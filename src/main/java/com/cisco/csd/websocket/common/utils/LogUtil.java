/*
 * Static helpers that send messages to SLF4J at the debug, error, info or warn level, with or
 * without a throwable. Each level has four overloads: the Class forms pass the class's fully
 * qualified name to the String forms, and the String forms look up the SLF4J logger with that name
 * and write the message. No state is kept here, so whether a message appears depends only on the
 * SLF4J binding's level configuration for that logger name.
 */
package com.cisco.csd.websocket.common.utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogUtil {

	/**
	 * Class overloads name the logger with clazz.getName(), the same name
	 * LoggerFactory.getLogger(Class) would use, so output follows that class's logger settings; a
	 * null clazz throws NullPointerException here.
	 */
	public static void debug(Class<?> clazz, String logString) {
		LogUtil.debug(clazz.getName(), logString);
	}

	public static void debug(String className, String logString) {
		// The logger is fetched by name on every call rather than kept in a field; the message is
		// passed as a single string, so any {} in it is logged literally, not filled in.
		Logger logger = LoggerFactory.getLogger(className);
		logger.debug(logString);
	}

	public static void debug(Class<?> clazz, String logString, Throwable logThrowable) {
		LogUtil.debug(clazz.getName(), logString, logThrowable);
	}

	public static void debug(String className, String logString, Throwable logThrowable) {
		Logger logger = LoggerFactory.getLogger(className);
		logger.debug(logString, logThrowable);
	}

	public static void error(Class<?> clazz, String logString) {
		LogUtil.error(clazz.getName(), logString);
	}

	public static void error(String className, String logString) {
		Logger logger = LoggerFactory.getLogger(className);
		logger.error(logString);
	}

	public static void error(Class<?> clazz, String logString, Throwable logThrowable) {
		LogUtil.error(clazz.getName(), logString, logThrowable);
	}

	public static void error(String className, String logString, Throwable logThrowable) {
		Logger logger = LoggerFactory.getLogger(className);
		logger.error(logString, logThrowable);
	}

	public static void info(Class<?> clazz, String logString) {
		LogUtil.info(clazz.getName(), logString);
	}

	public static void info(String className, String logString) {
		Logger logger = LoggerFactory.getLogger(className);
		logger.info(logString);
	}

	public static void info(Class<?> clazz, String logString, Throwable logThrowable) {
		LogUtil.info(clazz.getName(), logString, logThrowable);
	}

	public static void info(String className, String logString, Throwable logThrowable) {
		Logger logger = LoggerFactory.getLogger(className);
		logger.info(logString, logThrowable);
	}

	public static void warn(Class<?> clazz, String logString) {
		LogUtil.warn(clazz.getName(), logString);
	}

	public static void warn(String className, String logString) {
		Logger logger = LoggerFactory.getLogger(className);
		logger.warn(logString);
	}

	public static void warn(Class<?> clazz, String logString, Throwable logThrowable) {
		LogUtil.warn(clazz.getName(), logString, logThrowable);
	}

	public static void warn(String className, String logString, Throwable logThrowable) {
		Logger logger = LoggerFactory.getLogger(className);
		logger.warn(logString, logThrowable);
	}
}
