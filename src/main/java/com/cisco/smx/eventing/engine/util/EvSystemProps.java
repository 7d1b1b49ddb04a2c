/*
 * Holds process-wide settings read once from system properties and environment variables when the
 * class loads. The static block resolves the run mode and can override the two flags, then picks
 * the SMX mode from the platform variable. smxMode and the management plane version can be changed
 * later through their setters; mode cannot.
 */
package com.cisco.smx.eventing.engine.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class EvSystemProps{
	
	public static enum SmxMode
	{
		FALCON_UNMANAGED,
		FALCON_MANAGED,
		MDM
		
	}

	public static enum Mode
	{
		DEV,
		PRODUCTION,
		TEST_SYSLOG,
		TEST_STORE,
		TEST_REPORT,
		TEST_MONITOR,
		TEST_FALCON
	}
	
	public static SmxMode smxMode = SmxMode.MDM;

	public static final Mode mode;
	/**
	 * This flag is true when the property is present with any value; the static block also forces
	 * it true in any mode other than PRODUCTION.
	 */
	public static boolean bypassDeviceCheck = (System.getProperty("bypassDeviceCheck") != null);
	/**
	 * This is true unless ignoreForwardedSyslogs is set.
	 */
	public static boolean processForwardedSyslogs = (System.getProperty("ignoreForwardedSyslogs") == null);
	public static String evServerRoot = System.getProperty("NMSROOT");
	static String clazz =  EvSystemProps.class.getName();
	private static Logger logger = LoggerFactory.getLogger(EvSystemProps.class);
	public static String managmentPlaneVersion = System.getenv("MGMT_PLANE_VERSION");
	
	public static void setSmxMode(SmxMode newMode)
	{
		smxMode = newMode;
		logger.info(clazz, "SMX Mode is now  "+smxMode);
	}
	
	public static String getManagmentPlaneVersion()
	{
		return managmentPlaneVersion;
	}

	public static void setManagmentPlaneVersion(String managmentPlaneVersion)
	{
		EvSystemProps.managmentPlaneVersion = managmentPlaneVersion;
	}

	
	static
	{
		Mode tmpMode =Mode.PRODUCTION;
		try
		{
			// Uses the "mode" property and defaults to PRODUCTION. A value that does not exactly
			// match a constant name makes valueOf throw, and the catch then keeps PRODUCTION.
			String s =System.getProperty("mode",Mode.PRODUCTION.toString());
			tmpMode =Mode.valueOf(s);
		}
		catch(Exception e)
		{
			
			logger.error(clazz,"Running in PRODUCTION mode dure to following failure ",e);
		}
		mode = tmpMode;
		// every non-production mode bypasses the device check and processes forwarded syslogs
		if(mode !=  Mode.PRODUCTION)
		{
			bypassDeviceCheck = true;
			processForwardedSyslogs = true;
		}
		logger.info(clazz,"EvSystemProps:mode=" + mode);
		logger.info(clazz,"EvSystemProps:bypassDeviceCheck=" + bypassDeviceCheck);
		logger.info(clazz,"EvSystemProps:processForwardedSyslogs=" + processForwardedSyslogs);
		
		String platform = System.getenv("PLATFORM_PRODUCT");
		// This replaces the MDM initial value. It stays MDM only when PLATFORM_PRODUCT equals
		// "smx" ignoring case, and is otherwise FALCON_UNMANAGED, including when the variable is
		// unset.
		if(null != platform && platform.equalsIgnoreCase("smx"))
			smxMode = SmxMode.MDM;
		else
			smxMode = SmxMode.FALCON_UNMANAGED;
	}
	
}
