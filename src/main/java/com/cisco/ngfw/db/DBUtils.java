/*
 * Reads a database username or password from a JSON file relocated through Util.relocate, whose
 * top-level keys name databases and hold objects with those fields. Both getters catch any
 * failure, print the stack trace and return null.
 */
package com.cisco.ngfw.db;

import com.cisco.ngfw.utils.Util;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.stream.JsonReader;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class DBUtils {
	private static final String CONF = "/etc/sf/dbaccess.conf";

	/**
	 * Parses the whole file on each call. A missing database entry or key yields null, so the
	 * chained call throws, which the caller handles like any other failure; an empty value is
	 * rejected explicitly.
	 */
	private static String initialize(String database, String key) throws Exception
	{
		String result = null;
		if (key == null || key.isEmpty()) {
			throw new Exception("key can not be empty");
		}
		String confFile = Util.relocate(getConfig());
		File conf = new File(confFile);
		if (!conf.exists()) {
			throw new Exception("File not found "+confFile);
                }
		JsonReader jsreader  = null;
		try {
			Gson gson = new Gson();
			jsreader = new JsonReader(new FileReader(confFile));
			JsonObject root = gson.fromJson(jsreader, JsonObject.class);
			JsonObject jsobj = root.getAsJsonObject(database);
			result = jsobj.get(key).getAsString();
			if(result== null || result.isEmpty()) {
				throw new Exception("Unable to retrieve a valid response "+key);
			}
		}
		finally {
			try {
				if(jsreader!=null) {
					jsreader.close();
				}
			}catch(IOException ioe) {
			}
		}
		return result;
	}

	public static String getUsername(String database)
	{
	    String username=null;
	    try {
			username = initialize(database,"username");
			
		} catch (Exception e) {
			e.printStackTrace();
		}


		return username;
	}

	public static String getPassword(String database)
	{
		String password=null;
		try {
			password = initialize(database,"password");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return password;
	}


	public static String getConfig()
	{
		return CONF;
	}


}
