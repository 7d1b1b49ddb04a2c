/*
 * Opens and closes JDBC connections to the MariaDB database named in CSDConstants. getConnection
 * first reads the password from the JSON access file through getDBPassword, loads the driver class
 * and asks DriverManager for a connection as DB_USER_NAME. The caller owns the returned connection
 * and hands it back to disconnect.
 */
package com.cisco.csd.websocket.common.utils;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 * This Class is responsible to make connection to DB 
 *  
 */
public class CSDDao {

    private static final String DB_PASSOWRD_KEY = "password";
    
    /**
     * Returns the DB password from the dbaccess.conf setting this will return String 
     * with password to connect to DB.
     * @returns password
     */
    
    private static String getDBPassword() {
        // Joins the file's trimmed lines into one string, parses it as a JSON object and returns
        // the password field of the nested object stored under DB_USER_NAME. It returns null for
        // an empty file, an empty object or a missing user entry, and after logging a missing file
        // or read error; Jackson parse errors are IOExceptions and take that same path.
        ObjectMapper objectMapper = new ObjectMapper();
        try (BufferedReader bufferedReader = new BufferedReader(new FileReader(CSDConstants.DB_DYNAMIC_PASSWORD_FILE))) {
            String line = null;
            StringBuffer jsonStringBuffer = new StringBuffer();
            while ((line = bufferedReader.readLine()) != null) {
                jsonStringBuffer.append(line.trim());
            }
            String jsonString = jsonStringBuffer.toString();
            if(jsonString.isEmpty())
                return null;
            
            @SuppressWarnings("unchecked")
            Map<String,Object> map = objectMapper.readValue(jsonString, HashMap.class);
            if(map == null || map.isEmpty())
                return null;
            Object obj = map.get(CSDConstants.DB_USER_NAME);
            if(obj == null)
                return null;
            // The entry under DB_USER_NAME is expected to be a JSON object, which Jackson parses
            // into a Map.
            @SuppressWarnings("unchecked")
            Map<String, Object> dbCred = (Map<String, Object>) obj ;
            String password = (String) dbCred.get(DB_PASSOWRD_KEY);
            return password ;
        } catch (FileNotFoundException e) {
            LogUtil.error(CSDDao.class,"File Not found : "+CSDConstants.DB_DYNAMIC_PASSWORD_FILE, e);
        } catch (IOException e) {
            LogUtil.error(CSDDao.class, "Error occured while reading file : "+CSDConstants.DB_DYNAMIC_PASSWORD_FILE, e);
        } 
        
        return null;
    }

    /**
     * Opens a connection to the sfsnort MariaDB database
     * @returns connection
     */
    public static Connection getConnection() {
        // A null password is passed to DriverManager as is. Driver loading and connection failures
        // are logged and rethrown as RuntimeException, so this never returns null.
        String password = getDBPassword();
        Connection connection = null;
        try {
            Class.forName(CSDConstants.ORG_JDBC_SQLITE);
            LogUtil.info(CSDDao.class,"Connection URL: " + CSDConstants.JDBC_SQLITE);
            connection = DriverManager.getConnection(CSDConstants.JDBC_SQLITE, CSDConstants.DB_USER_NAME, password);
            LogUtil.info(CSDDao.class,"Connected to Database: " + CSDConstants.SFSNORT_DB + " successfully");
            return connection;
        } catch (ClassNotFoundException e) {
            LogUtil.error(CSDDao.class,"Could not load JDBC driver class " + CSDConstants.ORG_JDBC_SQLITE + "to connect to " + CSDConstants.SFSNORT_DB + " ", e);
            throw new RuntimeException(e);
        } catch (SQLException e) {
            LogUtil.error(CSDDao.class,"Could not connect to " + CSDConstants.SFSNORT_DB + " Using user=" + CSDConstants.DB_USER_NAME + " ", e);
            throw new RuntimeException(e);
        }

    }
    
    /**
     * closes and flush out current connection   
     * @param connection
     */
    public static void disconnect(Connection connection) {
        // Null or already closed connections are skipped, and a close failure is logged instead of
        // thrown, so this can be called from cleanup code.
        try {
            if(connection != null && !connection.isClosed())
                connection.close();
        } catch (SQLException e) {
            LogUtil.error(CSDDao.class,"Error while closing database connection", e);
        }
        connection = null;
        LogUtil.info(CSDDao.class,"Existing connection to DB closed and resource flushed out");
    }
   
}
