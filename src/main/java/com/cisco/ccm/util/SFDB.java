/*
 * Reads the EM_peers table through a Hibernate session from AppLauncher's session factory, using
 * doWork to run plain JDBC on that session's connection. Both methods filter to rows with
 * active=1, role=1, an empty uuid_gw and reg_state=0. getManagerUUIDs returns every matching uuid
 * and getManagerName returns the name of one matching uuid. Each call opens its own session and
 * closes it in a finally block.
 */
package com.cisco.ccm.util;

import com.cisco.ngfw.AppLauncher;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.jdbc.Work;
import org.hibernate.service.ServiceRegistry;

public class SFDB
{
    static final Logger logger = LogManager.getLogger(SFDB.class.getName());
	
	private static SessionFactory sessionFactory;
	private static ServiceRegistry serviceRegistry;

	public static List<String> getManagerUUIDs()
	{
		// Collected in a final local because the anonymous Work class can only capture final
		// variables; the list is empty when no row matches.
		final ArrayList<String> peers = new ArrayList<String>();
        Session session = AppLauncher.getSessionFactory().openSession();
        try {

            session.doWork(new Work()
            {
                @Override
                public void execute(Connection connection) throws SQLException
                {
            		Statement stmt = connection.createStatement();
            		ResultSet results = stmt.executeQuery("SELECT uuid FROM EM_peers WHERE active=1 AND role=1 AND uuid_gw='' AND reg_state=0");
            		while(results.next())
            		{
            			peers.add(results.getString("uuid"));
            		}	
            		results.close();
            		stmt.close();
                }
            });

        }
        finally {
            // Runs whether or not the work throws, so a failed query still releases the session.
            session.close();
        }
		return peers;
	}
	
	public static String getManagerName(final String uuid)
	{
	    // A one-element array serves as a mutable holder the inner class can write; it stays null
	    // when no row matches, so callers get null for an unknown uuid or one that fails the
	    // filter.
	    final String[] managerName = new String[1];
        Session session = AppLauncher.getSessionFactory().openSession();
        try {

            session.doWork(new Work()
            {
                @Override
                public void execute(Connection connection) throws SQLException
                {
                    // The uuid is bound as a parameter rather than concatenated into the SQL; if
                    // several rows match, only the first name is read.
                    PreparedStatement stmt = connection.prepareStatement("SELECT name FROM EM_peers WHERE active=1 AND role=1 AND uuid_gw='' AND reg_state=0 AND uuid=?");
                    stmt.setString(1, uuid);
                    ResultSet results = stmt.executeQuery();
                    if(results.next())
                    {
                        managerName[0] = results.getString("name"); 
                    }    
                    results.close();
                    stmt.close();
                }
            });

        }
        finally {
            session.close();
        }
        return managerName[0];
	}
}
