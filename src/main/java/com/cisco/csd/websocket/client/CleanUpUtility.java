/*
 * Deletes the csd_queue rows left unfinished, with state below 8, so a fresh connection starts
 * without them. A row with state 3 is removed and one with state 8 is kept. SQL errors are logged,
 * not thrown, so callers such as the connect retry loop go on anyway. The statement is closed
 * before the connection is handed back to CSDDao.
 */
package com.cisco.csd.websocket.client;

import com.cisco.csd.websocket.common.utils.CSDDao;
import com.cisco.csd.websocket.common.utils.LogUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class CleanUpUtility {
    
    public static void cleanUnstableData() {
    	int count = -1;
    	PreparedStatement csdPrepareStatement = null;
        Connection dbConnection = null;
		try {
	    	dbConnection = CSDDao.getConnection();
			LogUtil.info(CleanUpUtility.class,"Connecting to sfsnort DB and fetching csd_queue records for state=:-1");
            String removeQuery = "delete from csd_queue where state < ?";
            csdPrepareStatement = dbConnection.prepareStatement(removeQuery);
            // Binds 8 as the cutoff for "state < ?"; only states strictly below 8 count as
            // unfinished.
            csdPrepareStatement.setInt(1, 8);

			count = csdPrepareStatement.executeUpdate();
			LogUtil.info(CleanUpUtility.class,
					"Total csd_queue records which is unfinished at the time of shutdown:" + count);
		} catch (SQLException e1) {
			// On failure, count stays -1 and the row total is never logged.
			LogUtil.error(CleanUpUtility.class, "Cannot get data from sfsnort DB", e1);

		} finally {
	    	  try {
	    			if(csdPrepareStatement != null)
					csdPrepareStatement.close();
	    			CSDDao.disconnect(dbConnection);
	    	  }catch (SQLException e2) {
	    		  LogUtil.error(CleanUpUtility.class, "error while closing result set and statemement", e2);
	    	  }
	    	LogUtil.info(CleanUpUtility.class, "closed the resultset,statement and connection from DB");   
	      }
	}
}
