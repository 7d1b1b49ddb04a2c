/*
 * Reads a JSON file that maps node names to objects of string fields, and keeps the username and
 * password of one node. getInstance builds one shared instance from the fixed path and node on
 * first use. It checks for null outside the lock and again inside the synchronized initInstance.
 * When parsing fails or the file cannot be opened, the error is logged and instance stays null, so
 * getInstance returns null and a later call tries again.
 */
package com.cisco.smx.common.sql;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.lang.reflect.Type;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fetches the sql credentials stored in the /etc/sf/dbaccess.conf file.
 */
public class DBCredentialsProvider {
	private static final String DB_CONF_FILE = "/etc/sf/dbaccess.conf";
	private static final String DB_NODE = "barnyard";
	private static DBCredentialsProvider instance = null;
	private static Logger logger = LoggerFactory.getLogger(DBCredentialsProvider.class);

	public static DBCredentialsProvider getInstance() {
		if (instance == null)
			initInstance();
		return instance;
	}

	private static synchronized void initInstance() {
		if (instance == null) {
			try {
				instance = new DBCredentialsProvider();
			} catch (JsonParseException e) {
				logger.error(e.getMessage());
			} catch (FileNotFoundException e) {
				logger.error(e.getMessage());
			}
		}
	}

	/**
	 * @throws FileNotFoundException
	 * @throws JsonParseException
	 */
	public DBCredentialsProvider() throws JsonParseException, FileNotFoundException {
		this(DB_CONF_FILE, DB_NODE);
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	private String username = "";
	private String password = "";

	public DBCredentialsProvider(String dbConfFile, String dbNodeName) throws JsonParseException,
			FileNotFoundException {
		if (dbConfFile == null || dbConfFile.length() == 0) {
			throw new RuntimeException("DB credential file location is missing in the property file.");
		}
		File confFile = new File(dbConfFile);
		// A missing file is only logged, which leaves both credentials as empty strings.
		if (confFile.exists()) {
			Gson gson = new Gson();
			Type type = new TypeToken<Map<String, Map<String, String>>>() {
			}.getType();
			Map<String, Map<String, String>> object = (Map<String, Map<String, String>>) gson.fromJson(
					new FileReader(dbConfFile), type);
			// If the node or key is absent, get returns null and this line throws
			// NullPointerException, which initInstance does not catch.
			username = object.get(dbNodeName).get("username").toString();
			password = object.get(dbNodeName).get("password").toString();
		} else {
			logger.error("{}: Unable to find the DB credential file in the device.", this.getClass().getName());
		}
	}
}
