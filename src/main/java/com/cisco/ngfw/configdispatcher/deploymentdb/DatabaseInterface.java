/*
 * Declares a connect, query and disconnect contract for a database session, plus a connection
 * check.
 */
package com.cisco.ngfw.configdispatcher.deploymentdb;

import java.sql.ResultSet;

public interface DatabaseInterface
{
	boolean connect(final String temp);
  
	ResultSet executeQuery(final String queryText);

	boolean disconnect();
	
    boolean isConnected(final String temp);
}
