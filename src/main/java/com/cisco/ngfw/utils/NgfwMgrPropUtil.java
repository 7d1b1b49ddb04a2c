package com.cisco.ngfw.utils;

import com.cisco.ngfw.utils.logger.LogUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

public class NgfwMgrPropUtil 
{
	
	private static Logger logger = LogUtil.getLogger(NgfwMgrPropUtil.class);
	private static Properties ngfwMgrProperties = new Properties();
    /** NgfwManager Property file path, usage e.g: Util.relocate(ngfwMgrPropFileStr) **/
	private static final String ngfwMgrPropFileStr="/var/cisco/ngfwManager/ngfw-manager.properties";
	
	/**
	 * Static Intializer which reads values from the property file, if it exists.
	 */
	static
	{
		// A missing properties file is not an error; every lookup then falls back to null or the
		// default.
		File ngfwMgrFile = new File(Util.relocate(ngfwMgrPropFileStr));
		FileInputStream ngfwMgrFlIn = null;
		if(ngfwMgrFile.exists()){
			try
			{
				ngfwMgrFlIn= new FileInputStream(ngfwMgrFile);
				// The input stream is never closed here.
				ngfwMgrProperties.load(ngfwMgrFlIn);
			}
			catch(Exception e)
			{
				logger.error("ngfw-manager.properties file not found.",e);
			}
		}
	}
	
	//Load the required property file into the ngfwMgrProperties
	public static void loadPropertyFile(String filePath){
		try{
			ClassLoader classLoader = NgfwMgrPropUtil.class.getClassLoader();
			InputStream ngfwMgrFlIn = classLoader.getResourceAsStream(filePath);
			// If the resource is absent, the stream is null and load throws; this is caught and
			// logged, and the existing properties are kept.
			ngfwMgrProperties.load(ngfwMgrFlIn);
		}
		catch(Exception e)
		{
			logger.error( filePath + " custom file not found.",e);
		}
	}
	
	//Returns the property value for given key.
	public static String getProperty(String key)
	{	
		if(null != ngfwMgrProperties)
		{
			return ngfwMgrProperties.getProperty(key);
		}
		return null;
	}
	
	//Returns the property value for given key, if not found return defaultVal.
	public static String getProperty(String key,String defaultVal)
	{
		if(null != ngfwMgrProperties){
			return ngfwMgrProperties.getProperty(key,defaultVal);
		}
		return defaultVal;
	}
	
	//Returns the property int value for given key, if not found return defaultVal.
	public static int getInt(String key, int defaultVal)
	{
		int val = defaultVal;
		if ( null != ngfwMgrProperties)
		{
			try {
				// A missing key or a non-numeric value both fall through to defaultVal.
				val = Integer.parseInt(ngfwMgrProperties.getProperty(key));
			} catch (Exception e) {
				//Gets default value
			}				
		} 
		return val;
	}
}
