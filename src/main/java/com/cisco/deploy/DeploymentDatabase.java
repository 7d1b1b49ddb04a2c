/*
 * Manages one SQLite JDBC connection to a deployment database file and reads required packages,
 * the deployment date and the requested snort version from it. create opens a path that must not
 * exist yet and connect opens one that must exist, and both close any previous connection first.
 * The query methods use whatever connection is currently held, so create or connect must run
 * before them. getSnortVersion disconnects when done. Query errors are logged on DownloadManager's
 * logger and a default is returned.
 */
package com.cisco.deploy;

import com.cisco.ccm.DownloadManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

public class DeploymentDatabase
{
	protected Connection connection;
	/**
	 * The path from the last create or connect call, kept even if opening the connection then
	 * fails.
	 */
	File file;
	
	public Connection create(String databasePath) throws ClassNotFoundException, SQLException, IOException 
	{
	    // Loading the driver class lets DriverManager resolve the jdbc:sqlite URL; here
	    // ClassNotFoundException propagates, whereas connect wraps it as IOException.
	    Class.forName("org.sqlite.JDBC");
	    file = new File(databasePath);
	    if(file.exists())
	    {
	    	// FileAlreadyExistsException is an IOException; refusing an existing path means create
	    	// never opens a database that is already there.
	    	throw new FileAlreadyExistsException(file.getAbsolutePath());
	    }	    
	    // The old connection is closed only after the existence check passes, so a rejected create
	    // leaves it open.
	    disconnect();
	    connection = DriverManager.getConnection("jdbc:sqlite:"+file.getAbsolutePath());
	    return connection;
	}
	
	public Connection connect(String databasePath) throws IOException
	{
	    try
	    {
	    	Class.forName("org.sqlite.JDBC");
	    }
	    catch (ClassNotFoundException e)
	    {
	    	throw new IOException("Unable to load JDBC engine");
	    }
	    
	    file = new File(databasePath);
	    
	    if(!file.exists())
	    {
	    	// Requiring the file to exist makes a wrong path fail here instead of opening a new,
	    	// empty database.
	    	throw new FileNotFoundException("SQLite database " + file.getAbsolutePath() + " does not exist!");
	    }
	    
	    disconnect();
	    
	    try
	    {
	    	connection = DriverManager.getConnection("jdbc:sqlite:"+file.getAbsolutePath());
	    }
	    catch (SQLException e)
	    {
	    	// The SQLException cause is not kept, and because disconnect already ran, the held
	    	// connection is now null.
	    	throw new IOException("Unable to connect to database: " + file.getAbsolutePath());
	    }
	    
	    return connection;
	}
	
	public Connection connect(File databaseFile) throws IOException
	{
		return connect(databaseFile.getAbsolutePath());
	}
	
	public File getFile()
	{
		return file;
	}
	
	public void disconnect()
	{
		try
		{
			if(connection != null && !connection.isClosed())
			{
				connection.close();
			}
		}
		catch (SQLException e)
		{
		    // A close failure is only logged, and the field is still cleared below, so the object
		    // always ends disconnected.
		    DownloadManager.logger.error("Error while closing database connection", e);
		}
		connection = null;
	}

	public Connection getConnection()
	{
		return connection;
	}
	
	/**
	 * Needs an open connection. Rows with a null or empty destpath use the three-argument
	 * constructor, so their destination falls back to the source path. On SQLException this
	 * returns null rather than a partial list, so null means an error and an empty list means no
	 * rows.
	 */
	public List<RequiredPackage> getRequiredPackages()
	{
		List<RequiredPackage> requiredPackages = new ArrayList<RequiredPackage>();
		try
		{
			Statement statement = connection.createStatement();
			ResultSet rs = statement.executeQuery("select name, path, md5sum, destpath from required_packages");
			RequiredPackage pkg = null;
			while (rs.next())
			{
				String destPath = rs.getString("destpath");
				if (null == destPath || destPath.isEmpty()) {
					pkg = new RequiredPackage(rs.getString("name"), rs.getString("path"), rs.getString("md5sum"));
				} else {
					pkg = new RequiredPackage(rs.getString("name"), rs.getString("path"), rs.getString("md5sum"), destPath);
				}
					
				requiredPackages.add(pkg);
			}		
		}
		catch (SQLException e)
		{
		    DownloadManager.logger.error("Error while getting required packages", e);
			requiredPackages = null;
		}
		return requiredPackages;
	}
	
	public Long getVersion() 
	{
		// Stays 0 when deployment_info has no rows or the query fails; only the first row's date
		// is read.
		Long version = 0L;
		try
		{
			Statement statement = connection.createStatement();
			ResultSet rs = statement.executeQuery("select date from deployment_info");
			if (rs.next())
			{
				version = rs.getLong("date");
			}		
		}
		catch (SQLException e)
		{
		    DownloadManager.logger.error("Error while getting deployment version", e);
		}
		return version;
	}
	
	public Long getSnortVersion()
    {
        Long snortVersion = 0L;
        try
        {
            Statement statement = connection.createStatement();
            // Returns 0 if no row named requested_snort exists or the query fails.
            ResultSet rs = statement.executeQuery("select version from applyer_version_info where name = 'requested_snort'");
            if (rs.next())
            {
                snortVersion = rs.getLong("version");
            }
            rs.close();
            statement.close();
        }
        catch (SQLException e)
        {
            DownloadManager.logger.error("Error while getting deployed snort version", e);
        }
        finally {
            // Closes the connection whether or not the query succeeded, so any later query needs
            // another connect.
            disconnect();
        }
        return snortVersion;
    }
}
