/*
 * Reads communication tuning values from a communication.properties resource on the classpath,
 * loaded once when the class is first used, and hands them out through static getters. Each getter
 * looks up one key and falls back to a fixed default when the key is absent, so a missing or
 * unreadable file leaves every setting at its default rather than failing.
 */
package com.cisco.smx.reporting.monitor.communication;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommunicationProperties {

	private static final String propertiesFile = "communication.properties";
	private static final Class<CommunicationProperties> clazz = CommunicationProperties.class;

	private static Logger logger = LoggerFactory.getLogger(CommunicationProperties.class);
	//Task Scheduler properties
	private static final String TIMEOUT_POOL_THREADCOUNT = "TIMEOUT_POOL_THREADCOUNT";
	private static final String DEVICE_CONNECTION_TIMEOUT = "DEVICE_CONNECTION_TIMEOUT";
	private static final String DEVICE_READ_TIME_OUT = "DEVICE_READ_TIME_OUT";
	//Data processor properties
	private static final String DEVICE_READ_BUFFER_SIZE = "DEVICE_READ_BUFFER_SIZE";
	private static final String HTTP_S_PROCESSOR_COUNT = "HTTP_S_PROCESSOR_COUNT";

	private static final String SLEEP_INTERVAL_SYNCH_CALLS = "SLEEP_INTERVAL_SYNCH_CALLS";


	private static String commPropsPath = null;
	
	/**
	 * Shared by all getters; it stays empty if the static block cannot load the resource, which is
	 * what makes every getter return its default.
	 */
	private static Properties communicationProperties = new Properties();

	/**
	 * Loads the communication properties from the classpath.
	 */
	static {

	    commPropsPath = System.getProperty("COMM_PROPS_PATH");
		InputStream in = null;
		try {
      		in = CommunicationProperties.class.getClassLoader().getResourceAsStream( propertiesFile );
			// getResourceAsStream returns null rather than throwing when the resource is absent,
			// so the miss is turned into FileNotFoundException to reach the same logging path as a
			// read error.
			if (in == null) {
				throw new FileNotFoundException( propertiesFile );
			}
			communicationProperties.load( in );
		} catch (FileNotFoundException e) {
			logger.error( e.getMessage(), clazz );
		} catch (IOException e) {
			logger.error( e.getMessage(), clazz );
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	
	public static int getTimeoutPoolThreadCount() {

		String value = communicationProperties.getProperty( TIMEOUT_POOL_THREADCOUNT );
		if(value == null) {
			return 2;
		}

		// A present but non-numeric value is not defaulted: parseInt throws NumberFormatException
		// to the caller.
		return Integer.parseInt( value );
	}

	public static long getDeviceConnectionTimeout() {

		String value = communicationProperties.getProperty( DEVICE_CONNECTION_TIMEOUT );
		if(value == null) {
			return 60000;
		}

		return Long.parseLong( value );
	}

	public static int getDeviceReadTimeout() {

		String value = communicationProperties.getProperty( DEVICE_READ_TIME_OUT );
		if(value == null) {
			// HttpIoHandler adds 10 to this and multiplies by 1000 to schedule its read timeout,
			// so the default 600 becomes 610000.
			return 600;
		}

		return Integer.parseInt( value );
	}

	public static int getDeviceReadBufferSize() {

		String value = communicationProperties.getProperty( DEVICE_READ_BUFFER_SIZE );
		if(value == null) {
			return 2048;
		}

		return Integer.parseInt( value );
	}

	public static int getParallelIOProcessorCount() {

		String value = communicationProperties.getProperty( HTTP_S_PROCESSOR_COUNT );
		if(value == null) {
			return 2;
		}

		return Integer.parseInt( value );
	}

	public static long getSleepIntervalForSynchronousCalls() {

		String value = communicationProperties.getProperty( SLEEP_INTERVAL_SYNCH_CALLS );
		if(value == null) {
			return 1 * 1000;
		}

		return Integer.parseInt( value );
	}
}
