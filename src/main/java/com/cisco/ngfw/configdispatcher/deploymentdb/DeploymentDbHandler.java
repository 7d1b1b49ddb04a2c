/*
 * Caches values read from a SQLite deployment database over a single JDBC connection, and writes a
 * few deployment updates back to it. A caller first connects to a database name, then calls
 * getters that each check the connection, return a cached field when it is already filled, and
 * otherwise run loadTable or a direct query to fill it. loadTable runs one select over a named
 * table and routes the rows into the matching cache, so it is the shared path for most reads.
 * disconnect closes the connection and empties the caches so the next database starts fresh.
 */
package com.cisco.ngfw.configdispatcher.deploymentdb;

import com.cisco.ngfw.AppLauncher;
import com.cisco.ngfw.configdispatcher.data.LinaFileInfo;
import com.cisco.ngfw.configdispatcher.data.PolicyRollbackInfo;
import com.cisco.ngfw.configdispatcher.enums.Constants;
import com.cisco.ngfw.configdispatcher.enums.EnumeratedDeploymentTypes;
import com.cisco.ngfw.configdispatcher.store.SspConfigTable;

import java.io.File;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Implements the connect, disconnect, executeQuery and isConnected contract of DatabaseInterface;
 * the rest are table-specific reads and updates on the same connection.
 */
public class DeploymentDbHandler implements DatabaseInterface {

	/**
	 * Column in LINA_FILE_DEPLOYMENT that holds each file's name.
	 */
	private static final String LINA_FILE_NAME = "NAME";

	/**
	 * Only one connection is held at a time; connect refuses a different database while this is
	 * non-null.
	 */
	private Connection m_connection = null;
	/**
	 * Holds the delta CLI of whichever lina_config row getCliChunkFromLinaTable read last.
	 */
	private String m_deltaCli = new String("");
	/**
	 * Checksum from that same last row; getLinaDeltaChecksum returns it as soon as it is
	 * non-empty, so it may belong to a chunk other than the first.
	 */
	private String m_deltaCheckSum = new String("");
	/**
	 * An empty string means not yet loaded; loadTable fills it from the deployment_type column, or
	 * with the normal deployment type when the table has no rows.
	 */
	private String m_deploymentTypeInfo = new String("");
	/**
	 * An empty string means not yet loaded, and null means the column held SQL NULL.
	 */
	private String m_pairedDeviceInfo = new String("");
	/**
	 * Filled in step with m_sspUrlList: one entry per ssp_config row, in result order.
	 */
	private List<SspConfigTable> m_sspConfigList = new ArrayList<SspConfigTable>();
	/**
	 * The dnorclass value of each ssp_config row, at the same position as its entry in
	 * m_sspConfigList.
	 */
	private List<String> m_sspUrlList = new ArrayList<String>();
	private List<LinaFileInfo> m_linaFileInfoList= new ArrayList<LinaFileInfo>();
	/**
	 * Maps each directory path to its delete flag; a later row with the same path overwrites the
	 * earlier one.
	 */
	private Map<String,Boolean> m_LinaDeployRootDirMap= new HashMap<String,Boolean>();
	/**
	 * Rebuilt on every getPostBreakCliOnStandby call and left null when the read yields nothing.
	 */
	private String[] m_postBreakCli = null;
	/**
	 * Rollback rows grouped by CHUNK_INDEX, each list in the order the rows were read.
	 */
	private Map<Integer,List<PolicyRollbackInfo>> m_policyRollbackInfoMap = new HashMap<Integer,List<PolicyRollbackInfo>>();
	/**
	 * Null or empty means getApplyerVersionInfo queries the table again.
	 */
	private Map<String,String> applierVersionInfoMap = null;
	/**
	 * The load flags tell "loaded but empty" apart from "not loaded", because an empty list or map
	 * alone cannot.
	 */
	private boolean isLinaFileInfoLoaded = false;
	private boolean isLinaRootDirLoaded = false;
	private boolean isPolicyRollbackInfoLoaded = false;
	private static final String LINA_FILE_DEPLOYMENT = "LINA_FILE_DEPLOYMENT" ;
	private static final String LINA_DEPLOY_ROOT_DIR = "LINA_DIR_PURGE" ;
	private static final String LINA_CONFIG_TABLE = "lina_config";

	private static final String DELTA_CLI = "delta_cli";

	private static final String DELTA_CLI_CHECKSUM = "delta_cli_checksum";

	private static final String FULL_CLI = "full_cli";

	private static final String JDBC_SQLITE = "jdbc:sqlite:";

	// Select query timeout in seconds
	private static final int QUERY_TIMEOUT = 3;

	public static final String MULTI_DEVICE_DEPLOY_TYPE_TABLE = "multi_device_deploy_type";

	public static final String DEPLOYMENT_TYPE = "deployment_type";

	private static final String PAIRED_DEVICE = "paired_device";
	public static final String SSP_CONFIG = "ssp_config";

	private static final String DEPLOYMENT_INFO_TABLE = "deployment_info";

	private static final String POLICY_ROLLBACK_INFO = "POLICY_ROLLBACK_INFO";
	
	private static final String LINA_STANDBY_CONFIG		=	"lina_standby_config";

	private static final String APPLYER_VERSION_INFO	=	"applyer_version_info";

	private static final Logger logger = Logger.getLogger(DeploymentDbHandler.class);

	/**
	 * Sets the same starting values as the field initializers; no connection is opened until
	 * connect.
	 */
	public DeploymentDbHandler() 
	{
		m_connection = null;
		m_deltaCli = "";
		m_deltaCheckSum = "";
		m_deploymentTypeInfo = "";
		m_pairedDeviceInfo = "";
		m_sspConfigList = new ArrayList<SspConfigTable>();
		m_sspUrlList = new ArrayList<String>();
		m_linaFileInfoList = new ArrayList<LinaFileInfo>();
		m_LinaDeployRootDirMap = new HashMap<String,Boolean>();
		m_policyRollbackInfoMap = new HashMap<Integer,List<PolicyRollbackInfo>>();
		isLinaFileInfoLoaded = false;
	}

	@Override
	public synchronized boolean connect(String dbName) 
	{
		try 
		{
			// Loads the driver on every call; if the class is missing, the catch below logs it and
			// false is returned.
			Class.forName("org.sqlite.JDBC");
			if (null == dbName) 
			{
				logger.error("Database name is null");
				return false;
			}
			// Connecting again to the database already open succeeds without opening a second
			// connection.
			if (isConnected(dbName)) 
			{
				logger.trace("Connecting to Database: " + dbName
						+ " successfully");
				return true;
			}
			// A connection to a different database is open, so the caller must disconnect first.
			if (m_connection != null) 
			{
				logger.error("Disconnect existing connection to another database before connecting.");
				return false;
			}
			// The URL is "jdbc:sqlite:" followed by dbName unchanged; isConnected rebuilds the
			// same string to compare.
			String dbURI = JDBC_SQLITE + dbName;
			m_connection = DriverManager.getConnection(dbURI);
			return true;
		} 
		catch (SQLException e) 
		{
			logger.error("Could not connect to " + dbName + " ", e);
		} 
		catch (ClassNotFoundException e) 
		{
			logger
			.error("Could not load sqlite JDBC driver to connect to "
					+ dbName + " ", e);
		}
		return false;
	}

	@Override
	public synchronized boolean disconnect() 
	{
		try 
		{
			// With no connection there is nothing to close, and true is returned.
			if (m_connection != null) 
			{
				// disconnect resets the delta, deployment type, lina file, applier, paired device,
				// SSP, root-dir and rollback caches, so nothing read from this database is
				// returned after a reconnect.
				m_connection.close();
				// If close throws, control jumps to the catch, so none of these resets happen and
				// false is returned.
				m_connection = null;
				m_deltaCli = "";
				m_deltaCheckSum = "";
				m_deploymentTypeInfo = "";
				m_linaFileInfoList.clear();
				isLinaFileInfoLoaded = false;
				applierVersionInfoMap = null;
				m_pairedDeviceInfo = "";
				m_sspConfigList.clear();
				m_sspUrlList.clear();
				m_LinaDeployRootDirMap.clear();
				isLinaRootDirLoaded = false;
				m_policyRollbackInfoMap.clear();
				isPolicyRollbackInfoLoaded = false;
			}
			return true;
		} 
		catch (SQLException e)
		{
			logger.error("Could not close connection ", e);
			return false;
		}
	}

	/**
	 * index is 1-based and the row is read fresh on every call; an index past the last row leaves
	 * m_deltaCli holding whatever was read before, because getCliChunkFromLinaTable does not pass
	 * that case on.
	 */
	public synchronized String getLinaDeltaConfig( int index) throws IllegalArgumentException, SQLException
	{
		if (m_connection == null) 
		{
			throw new IllegalArgumentException("No connected data base found");
		}
		getCliChunkFromLinaTable(index);
		return m_deltaCli;
	}

	public synchronized String getLinaDeltaChecksum() throws IllegalArgumentException, SQLException
	{
		if (m_connection == null) 
		{
			throw new IllegalArgumentException("No connected data base found");
		}
		// A cached checksum is returned as is, so after reading chunk 3 this gives chunk 3's
		// checksum, not chunk 1's.
		if (!m_deltaCheckSum.isEmpty()) 
		{
			return m_deltaCheckSum;
		}
		// Nothing cached yet, so the first lina_config row fills both the delta and its checksum.
		getCliChunkFromLinaTable(1);
		return m_deltaCheckSum;
	}

	public synchronized String getDeploymentTypeFromMultiDeviceDeployTable() throws IllegalArgumentException, SQLException 
	{
		if (m_connection == null) 
		{
			throw new IllegalArgumentException("No connected data base found");
		}
		if (!m_deploymentTypeInfo.isEmpty()) 
		{
			return m_deploymentTypeInfo;
		}
		// A single load of this table fills both m_deploymentTypeInfo and m_pairedDeviceInfo.
		loadTable(MULTI_DEVICE_DEPLOY_TYPE_TABLE);
		return m_deploymentTypeInfo;
	}

	/**
	 * Looks the name up in sqlite_master with a bound parameter. Any failure, including no
	 * connection (the IllegalArgumentException below is caught by the generic catch), is logged
	 * and yields false.
	 */
	public boolean doesTableExist(String tableName)
	{
		boolean result = false;
		PreparedStatement statement = null;
        try
        {
            if (m_connection == null)
            {
                throw new IllegalArgumentException("No connected data base found");
            }
            statement = m_connection.prepareStatement("SELECT name FROM sqlite_master WHERE type='table' AND name=?");
            statement.setString(1, tableName);
            statement.setQueryTimeout(QUERY_TIMEOUT);
            ResultSet rs = statement.executeQuery();
            if (rs.next()) 
            {
               result = true;
            }
            else
            {
                logger.info(String.format("table %s does not exist", tableName));
            }
            rs.close();
        }catch (Exception e){
        	logger.error("Exception query DB ", e);
        }
        finally 
        {
            if (statement != null) 
            {
            	try 
            	{
            		statement.close();
            	}catch(Exception e) {}
            }
        }
        return result;
	}

	public synchronized List<LinaFileInfo> getLinaFileInfo() throws IllegalArgumentException, SQLException 
	{
		if (m_connection == null)
		{
			throw new IllegalArgumentException("No connected data base found");
		}
		if(isLinaFileInfoLoaded)
		{
			return m_linaFileInfoList;
		}
		// A missing table is not queried; the flag below is still set, so the check runs once per
		// connection.
		if(doesTableExist(LINA_FILE_DEPLOYMENT))
		{
			loadTable(LINA_FILE_DEPLOYMENT);
		}
		// Callers receive the cached list itself, which disconnect later clears.
		isLinaFileInfoLoaded = true;
		return m_linaFileInfoList;
	}

	public synchronized Map<String,Boolean> getLinaRootDir() throws IllegalArgumentException, SQLException
	{
		if (m_connection == null) 
		{
			throw new IllegalArgumentException("No connected data base found");
		}
		if(isLinaRootDirLoaded)
		{
			return m_LinaDeployRootDirMap;
		}
		// As with lina files, an absent table leaves an empty map but still counts as loaded.
		if(doesTableExist(LINA_DEPLOY_ROOT_DIR))
		{
			loadTable(LINA_DEPLOY_ROOT_DIR);
		}
		// Set here whatever loadTable did, so an empty table that loadTable marked as not loaded
		// is still not queried again until disconnect.
		isLinaRootDirLoaded = true;
		return m_LinaDeployRootDirMap;
	}

	public synchronized String getPairedDeviceInfoFromMultiDeviceDeployTable()throws IllegalArgumentException, SQLException 
	{
		if (m_connection == null)
		{
			throw new IllegalArgumentException("No connected data base found");
		}
		// A SQL NULL in paired_device is stored as null. It is returned as "" and is never
		// reloaded until disconnect.
		if(m_pairedDeviceInfo == null)
		{
			return "";
		}
		// A non-empty value was loaded earlier; an empty one leads to a load of the multi-device
		// table.
		if (!m_pairedDeviceInfo.isEmpty()) 
		{
			return m_pairedDeviceInfo;
		}
		loadTable(MULTI_DEVICE_DEPLOY_TYPE_TABLE);
		return m_pairedDeviceInfo;
	}

	public synchronized List<SspConfigTable> getSspConficTableContent() throws IllegalArgumentException, SQLException
	{
		if (m_connection == null)
		{
			throw new IllegalArgumentException("No connected data base found");
		}
		if(null == m_sspConfigList || null == m_sspUrlList)
		{
			return new ArrayList<SspConfigTable>();
		}
		// An empty list counts as not loaded, so an empty ssp_config table is queried again on
		// every call; loadTable absorbs its "no rows" exception and the list stays empty.
		if (!m_sspConfigList.isEmpty()) 
		{
			return m_sspConfigList;
		}
		loadTable(SSP_CONFIG);
		return m_sspConfigList;
	}

	/**
	 * Finds the rollback row for a chunk whose inclusive range [start, end] contains configIndex,
	 * falling back to a default row when none matches.
	 */
	public synchronized PolicyRollbackInfo getPolicyRollbackInfoTableContent(int chunkIndex, int configIndex)throws IllegalArgumentException, SQLException
	{
		if (m_connection == null)
		{
			throw new IllegalArgumentException("No connected data base found");
		}
		// An empty rollback table makes loadTable absorb its exception without setting the flag,
		// so the load is tried again on each call.
		if (!isPolicyRollbackInfoLoaded) 
		{
			loadTable(POLICY_ROLLBACK_INFO);
		}
		PolicyRollbackInfo m_policyRollbackInfo = null;
		logger.debug("input rollback configIndex is "+configIndex);
		logger.debug("input rollback chunkIndex is "+chunkIndex);
		// A chunk with no rows gives null here and goes straight to the default below.
		List<PolicyRollbackInfo> m_policyRollbackInfoList = m_policyRollbackInfoMap.get(chunkIndex);
		if(m_policyRollbackInfoList!= null && !m_policyRollbackInfoList.isEmpty())
		{
			for (PolicyRollbackInfo policyRollbackInfo : m_policyRollbackInfoList) 
			{
				logger.debug("rollback chunkIndex is "+policyRollbackInfo.getChunkIndex());	
				logger.debug("rollback startIndex is "+policyRollbackInfo.getStartIndex());	
				logger.debug("rollback endIndex is "+policyRollbackInfo.getEndIndex());
				// Bounds are inclusive and the first matching row in read order wins; for ranges
				// [1,10] and [11,20] in one chunk, configIndex 15 picks the second.
				if(configIndex >= policyRollbackInfo.getStartIndex() && configIndex <= policyRollbackInfo.getEndIndex())
				{
					m_policyRollbackInfo = policyRollbackInfo;
					break;
				}
			}
		}
		if(m_policyRollbackInfo==null)
		{
			// -1 is the caller's marker that no configuration line was applied.
			if(configIndex == -1)
			{
				// if configIndex is -1 this means, nothing is applied.....may be system error
				// so only snort rollback is required...
				logger.debug("populating default rollback cli as configIndex is -1, nothing is applied..may be system error, only snort rollback required");
				m_policyRollbackInfo = new PolicyRollbackInfo();
				m_policyRollbackInfo.setRollbackRequired(true);
				m_policyRollbackInfo.setStartIndex(-1);
				m_policyRollbackInfo.setEndIndex(-1);
				m_policyRollbackInfo.setRollbackCli("show checksum");

			}
			else
			{
				logger.debug("populating default rollback cli as table was missing or malformed");
				// For configIndex 7 this yields range 1 to 8 with the full clear-and-restore CLI.
				m_policyRollbackInfo = new PolicyRollbackInfo();
				m_policyRollbackInfo.setRollbackRequired(true);
				m_policyRollbackInfo.setStartIndex(1);
				// the default range ends past configIndex so that configIndex always falls inside it
				m_policyRollbackInfo.setEndIndex(configIndex+1);
				m_policyRollbackInfo.setRollbackCli("clear configure all, clear config service-policy, clear config policy-map, clear config class-map, copy /noconfirm startup-config running-config");
			}
		}
		return m_policyRollbackInfo;
	}
	
	/**
	 * Runs "select * from" the table and routes the result by table name. When the first row is
	 * missing, the multi-device table gets defaults, the two lina tables only log, and any other
	 * table raises an IllegalArgumentException that the generic catch below absorbs. SQLException
	 * reaches the caller, and other exceptions are logged (silently for the rollback table) and
	 * dropped.
	 */
	private synchronized void loadTable(String tableName) throws IllegalArgumentException, SQLException 
	{
		Statement statement = null;
		ResultSet rs = null;
		try
		{
			statement = m_connection.createStatement();
			statement.setQueryTimeout(QUERY_TIMEOUT);
			logger.trace("Executing query on the table:" + tableName);
			rs = statement.executeQuery("select * from " + tableName);
			if (!rs.next()) 
			{
				if(tableName == MULTI_DEVICE_DEPLOY_TYPE_TABLE)
				{
					logger.error("No rows found in " + tableName + " table");
					// An empty multi-device table means a normal deployment with no paired device.
					m_deploymentTypeInfo = EnumeratedDeploymentTypes.NORMAL_DEPLOYMENT.toString();
					m_pairedDeviceInfo = "";
					logger.trace("default value:m_deploymentTypeInfo:"
							+ m_deploymentTypeInfo + " m_pairedDeviceInfo:"
							+ m_pairedDeviceInfo);
				}
				else if(tableName == LINA_FILE_DEPLOYMENT)
				{
					logger.error("No rows found in " + tableName + " table");
					isLinaFileInfoLoaded = true;
				}
				else if(tableName == LINA_DEPLOY_ROOT_DIR)
				{
					// getLinaRootDir sets this flag back to true right after this returns.
					isLinaRootDirLoaded = false;
					logger.error("No rows found in " + tableName + " table");
				}
				else	{
					logger.error("No rows found in " + tableName + " table");
					// The generic catch below takes this exception, so callers see an empty cache
					// rather than an exception.
					throw new IllegalArgumentException("No rows found in " + tableName + " table");
				}
			}
			else if(tableName == MULTI_DEVICE_DEPLOY_TYPE_TABLE)
			{
				logger.trace("Extracting contents of table:" + tableName);
				// Only the first row is used, even if the table holds more.
				m_deploymentTypeInfo = rs.getString(DEPLOYMENT_TYPE);
				m_pairedDeviceInfo = rs.getString(PAIRED_DEVICE);
				logger.trace("value:m_deploymentTypeInfo:"
						+ m_deploymentTypeInfo + " m_pairedDeviceInfo:"
						+ m_pairedDeviceInfo);
			}
			else if(SSP_CONFIG.equals(tableName))
			{
				// do-while, because the rs.next() check above has already moved onto the first
				// row.
				do {
					SspConfigTable eachSspConfig = new SspConfigTable();
					String dnOrClass = rs.getString("dnorclass");
					eachSspConfig.setDnOrClass(dnOrClass);
					eachSspConfig.setJsonPayload(rs.getString("jsonpayload"));
					eachSspConfig.setLevel(rs.getInt("level"));
					eachSspConfig.setOtherKeysJson(rs.getString("otherkeysjson"));
					m_sspConfigList.add(eachSspConfig);
					m_sspUrlList.add(dnOrClass);
				} while(rs.next());
			}
			else if(tableName == LINA_FILE_DEPLOYMENT)
			{
				logger.trace("Extracting contents of table:" + tableName);
				do 
				{
					LinaFileInfo linaFileInfo = new LinaFileInfo();
					linaFileInfo.setName(rs.getString(LINA_FILE_NAME));

					// Off-box, the stored path is appended right after DEPLOY_PREFIX, a separator
					// and "pkg", with no separator added in between.
					if(AppLauncher.isOffBox)
					{	
						linaFileInfo.setDeployPath(Constants.DEPLOY_PREFIX + File.separator +"pkg"+ rs.getString("DEPLOYMENT_FILE_PATH"));	
					}
					else
					{
						linaFileInfo.setDeployPath(rs.getString("DEPLOYMENT_FILE_PATH"));
					}
					linaFileInfo.setLinaPath(rs.getString("LINA_FILE_PATH"));
					linaFileInfo.setCheckSum(rs.getString("md5sum"));
					m_linaFileInfoList.add(linaFileInfo);
					logger.trace("loaded linaFileInfo file info "+linaFileInfo);
				} while(rs.next());
				isLinaFileInfoLoaded = true;
			}
			else if(tableName == LINA_DEPLOY_ROOT_DIR)
			{
				logger.trace("Extracting contents of table:" + tableName);
				do 
				{
					// DELETE_FLAG 0 maps to false and any other value to true.
					m_LinaDeployRootDirMap.put(rs.getString("LINA_DIR_PATH"), (rs.getInt("DELETE_FLAG") == 0 )? false:true);
				}while(rs.next());
				logger.trace("loaded linaDirRootMap info ");
				isLinaRootDirLoaded = true;
			}
			else if(POLICY_ROLLBACK_INFO.equals(tableName))
			{
				logger.debug("Extracting contents of table:" + tableName);
				do 
				{
					PolicyRollbackInfo m_policyRollbackInfo = new PolicyRollbackInfo();
					// Boolean.parseBoolean is true only for "true" in any letter case, so NULL,
					// "1" or "yes" give false.
					m_policyRollbackInfo.setRollbackRequired(Boolean.parseBoolean(rs.getString("ROLLBACK_REQUIRED")));
					m_policyRollbackInfo.setChunkIndex(rs.getInt("CHUNK_INDEX"));
					m_policyRollbackInfo.setStartIndex(rs.getInt("CONFIG_START_INDEX"));
					m_policyRollbackInfo.setEndIndex(rs.getInt("CONFIG_END_INDEX"));
					m_policyRollbackInfo.setRollbackCli(rs.getString("ROLLBACK_CLI"));
					// A row that requires rollback but has no CLI gets "show checksum", so a
					// required rollback always has a command.
					if((m_policyRollbackInfo.isRollbackRequired() && (m_policyRollbackInfo.getRollbackCli() == null || m_policyRollbackInfo.getRollbackCli().isEmpty())))
					{
						m_policyRollbackInfo.setRollbackCli("show checksum");
					}
					// Groups rows by chunk, creating the list on the first row seen for that
					// chunk.
					List<PolicyRollbackInfo> m_policyRollbackInfoList = m_policyRollbackInfoMap.get(m_policyRollbackInfo.getChunkIndex());
					if(m_policyRollbackInfoList == null) 
					{
						m_policyRollbackInfoList = new ArrayList<PolicyRollbackInfo>();
						m_policyRollbackInfoMap.put(m_policyRollbackInfo.getChunkIndex(), m_policyRollbackInfoList);
					}
					m_policyRollbackInfoList.add(m_policyRollbackInfo);
					logger.debug("loaded policyRollbackInfo  info "+m_policyRollbackInfo);
				}while(rs.next());
				isPolicyRollbackInfoLoaded = true;
			}
			else if(LINA_STANDBY_CONFIG.equals(tableName)) 
			{
				logger.debug("Extracting contents of table:" + tableName);
				// Takes the first column of the first row and splits it on newlines; a SQL NULL
				// throws inside the try, is logged, and leaves m_postBreakCli null.
				m_postBreakCli	=	rs.getString(1).split("\n");
			}
			else
			{
				logger.info("Nothing to retrieve from this table: "+tableName);
			}
		}
		catch (SQLException e) 
		{
			logger.error("Exception query DB ", e);
			throw e;
		}
		catch (Exception e)
		{
			// Exceptions from the rollback table are dropped without logging, and the caller falls
			// back to defaults.
			if(!POLICY_ROLLBACK_INFO.equals(tableName))
			{
				logger.error("Exception while accessing data:", e);
			}
		}
		finally 
		{
			// Runs on every path, including after the rethrown SQLException.
			closeQuietly(rs, statement);
		}
	}

	/**
	 * Each close is guarded separately, so a failure closing the result set still lets the
	 * statement close.
	 */
	private static void closeQuietly(ResultSet rs, Statement statement)
	{
		if (rs != null) 
		{
			try 
			{
				rs.close();
			}
			catch(Exception e) {}
		}
		if (statement != null) 
		{
			try 
			{
				statement.close();
			}
			catch(Exception e) {}
		}
	}

	// This method should be invoked only when we are in enhance case
	public synchronized int getNumberOfCliChunks() throws Exception
	{
		int count = 0;
		Statement statement;
		ResultSet rs = null;
		try
		{
			statement = m_connection.createStatement();
			statement.setQueryTimeout(QUERY_TIMEOUT);
			logger.trace("Executing query on the table:" + LINA_CONFIG_TABLE);
			// Each counted row is one chunk, readable by getCliChunkFromLinaTable with indexes 1
			// through the count.
			rs = statement.executeQuery("select count(*) from "+ LINA_CONFIG_TABLE);

			// count(*) always returns one row; the 0 default only remains if that read fails.
			if(rs.next())
			{
				count = rs.getInt(1);
			}
		}
		catch (SQLException e) 
		{
			logger.error("Exception query DB ", e);
			throw e;
		}
		catch (Exception e) 
		{
			logger.error("Exception while accessing data:", e);
			throw e;
		}
		return(count);
	}

	/**
	 * Reads one lina_config row by 1-based position into m_deltaCli and m_deltaCheckSum. A missing
	 * row raises an IllegalArgumentException that the generic catch below logs and absorbs, so the
	 * two fields keep their previous values; only SQLException reaches the caller.
	 */
	public synchronized void getCliChunkFromLinaTable(int index) throws IllegalArgumentException, SQLException
	{
		ResultSet rs = null;
		Statement statement = null;

		try
		{
			statement = m_connection.createStatement();
			statement.setQueryTimeout(QUERY_TIMEOUT);
			logger.trace("Executing query on the table:" + LINA_CONFIG_TABLE);
			// With limit 1 offset index-1, index 1 reads the first row and index 3 skips two; with
			// no ORDER BY, position follows SQLite's scan order.
			rs = statement.executeQuery("select * from " + LINA_CONFIG_TABLE + " limit 1 offset "+ (index-1));
			if (!rs.next()) 
			{
				logger.error("No rows found in " + LINA_CONFIG_TABLE + " table");
				throw new IllegalArgumentException("No rows found in " + LINA_CONFIG_TABLE + LINA_CONFIG_TABLE);
			}
			else 
			{
				m_deltaCli = rs.getString(DELTA_CLI);
				m_deltaCheckSum = rs.getString(DELTA_CLI_CHECKSUM);
				logger.trace("value:m_deltaCli:"
						+ m_deltaCli + " m_deltaCheckSum:"
						+ m_deltaCheckSum);
			}
		}
		catch (SQLException e) 
		{
			logger.error("Exception query DB ", e);
			throw e;
		}
		catch (Exception e)
		{
			logger.error("Exception while accessing data:", e);
		}
		finally 
		{
			closeQuietly(rs, statement);
		}
	}

	public synchronized void storeLinaFullConfig(String fullConfig) 
			throws SQLException, IllegalArgumentException 
			{
		if (m_connection == null) 
		{
			throw new IllegalArgumentException("No connected data base found");
		}
		if (fullConfig == null) 
		{
			throw new IllegalArgumentException("Empty full CLI config");
		}
		try 
		{
			// With no WHERE clause, every lina_config row gets the same full_cli value; the text
			// is bound, not concatenated.
			PreparedStatement statement = m_connection.prepareStatement("update " + LINA_CONFIG_TABLE + " set "+ FULL_CLI +" = ?");
			statement.setString(1, fullConfig);
			int ret = statement.executeUpdate();
			logger.trace("SQL update returned "+ ret);
		} 
		catch (SQLException e) 
		{
			logger.error("Exception query DB ", e);
			throw e;
		}
			}

	public synchronized void updateDeploymentInfoTable(boolean isForce)
			throws SQLException, IllegalArgumentException 
			{
		if (m_connection == null) 
		{
			throw new IllegalArgumentException("No connected data base found");
		}
		try 
		{
			Statement statement = m_connection.createStatement();
			// Sets force to 1 or 0 on every row of deployment_info.
			String sql = "update " + DEPLOYMENT_INFO_TABLE +" set force="+ ((isForce)?1:0);

			int ret = statement.executeUpdate(sql);
			logger.debug("SQL update Deployment_info Table with Force options returned "+ ret);
		}
		catch (SQLException e) 
		{
			logger.error("Exception query DB ", e);
			throw e;
		}
			}

	/**
	 * Returns an open ResultSet that the caller must read and close. A SQL failure is logged and
	 * gives null, while a missing connection throws instead.
	 */
	@Override
	public synchronized ResultSet executeQuery(String sql) 
	{
		Statement statement;
		if (m_connection == null) 
		{
			throw new IllegalArgumentException("No connected data base found");
		}
		try 
		{
			statement = m_connection.createStatement();
			statement.setQueryTimeout(QUERY_TIMEOUT);
			ResultSet rs = statement.executeQuery(sql);
			return rs;
		}
		catch (SQLException e)
		{
			logger.error("Exception query DB ", e);
		}
		return null;
	}

	@Override
	public synchronized boolean isConnected(String dbName) 
	{
		if ((null == m_connection) || (null == dbName) || dbName.isEmpty()) 
		{
			return false;
		}
		String dbURI = JDBC_SQLITE + dbName;
		String currentUrl = getConnectedDbUrl();
		// Exact text comparison between the URL the connection metadata reports and the one
		// connect would build for dbName.
		int sameDb = currentUrl.compareTo(dbURI);
		if (sameDb == 0) 
		{
			logger.info("A connection exists to db " + currentUrl);
			return true;
		}
		logger.error("A connection exists to another db " + currentUrl);
		return false;
	}

	/**
	 * Gives "" when there is no connection or the metadata read fails, which isConnected treats as
	 * a different database.
	 */
	private synchronized String getConnectedDbUrl() 
	{
		String currentUrl = "";
		if (m_connection != null) 
		{
			try 
			{
				DatabaseMetaData dmd = m_connection.getMetaData();
				currentUrl = dmd.getURL();
			} 
			catch (SQLException e) 
			{
				return "";
			}
		}
		return currentUrl;
	}

	/**
	 * Shares the ssp_config load with getSspConficTableContent; a single load fills both lists.
	 */
	public List<String> getSspUrlList() throws IllegalArgumentException, SQLException 
	{
		if (m_connection == null)
		{
			throw new IllegalArgumentException("No connected data base found");
		}

		if(m_sspUrlList == null)
		{
			return new ArrayList<String>();
		}
		if (!m_sspUrlList.isEmpty()) 
		{
			return m_sspUrlList;
		}
		loadTable(SSP_CONFIG);
		return m_sspUrlList;
	}

	public synchronized void updateQuery(String tableName, String column, String value) 
			throws SQLException, IllegalArgumentException 
			{
		if (m_connection == null) 
		{
			throw new IllegalArgumentException("No connected data base found");
		}
		try 
		{
			// tableName and column become part of the SQL text, and only the value is bound; every
			// row in the table is updated.
			PreparedStatement statement = m_connection.prepareStatement("update " + tableName +" set "+ column +"=?");
			// value has type String, so this resolves to valueOf(Object), and a null value is
			// stored as the text "null".
			statement.setString(1, String.valueOf(value));

			int ret = statement.executeUpdate();
			logger.trace("SQL update "+ tableName+" Table returned "+ ret);
		} 
		catch (SQLException e) 
		{
			logger.error("Exception query DB ", e);
			throw e;
		}
			}



	/**
	 * @description get CLI set on standby post pushing break CLI to standby,  
	 * needed to compare what CLI was pushed and CLI set on standby post break execution
	 *  @return string array pf CLIs pushed post break execution on standby
	 *  @throws IllegalArgumentException throw exception if no connected db is found
	 *  @throws SQLException throw exception if the database query fails
	 */
	public String[] getPostBreakCliOnStandby() throws IllegalArgumentException, SQLException
	{
		if (m_connection == null) 
		{
			throw new IllegalArgumentException("No connected data base found");
		}
		// Cleared first so an empty or unreadable table gives null instead of the array from an
		// earlier call.
		m_postBreakCli	=	null;
		loadTable(LINA_STANDBY_CONFIG);
		return	m_postBreakCli;
	}

	public Map<String,String> getApplyerVersionInfo() throws IllegalArgumentException, SQLException 
	{
		if (m_connection == null) 
		{
			throw new IllegalArgumentException("No connected data base found");
		}
		
		// Reloaded whenever the map is null or empty, so an empty table is queried again on every
		// call.
		if(null==applierVersionInfoMap || applierVersionInfoMap.isEmpty()){
			applierVersionInfoMap = new HashMap<String,String>();

			Statement statement;
			ResultSet rs = null;
			try
			{
				statement = m_connection.createStatement();
				statement.setQueryTimeout(QUERY_TIMEOUT);
				logger.trace("Executing query on the table:" + LINA_CONFIG_TABLE);
				rs = statement.executeQuery("select DISTINCT * from "+APPLYER_VERSION_INFO);
				while(rs.next()){
					// When two rows share a name, the later row's version replaces the earlier
					// one.
					applierVersionInfoMap.put(rs.getString("name"), rs.getString("version"));
				}
			}
			catch (SQLException e) 
			{
				logger.error("Exception query DB ", e);
				throw e;
			}
			catch (Exception e) 
			{
				logger.error("Exception while accessing data:", e);
				throw e;
			}
		}
		return applierVersionInfoMap;
	}
    /**
     * Reverts package bookkeeping for a rollback deployment in one transaction. It returns false
     * when any statement fails, after undoing the partial changes.
     */
    public boolean updateDbForRollbackDeployment() {
        boolean status = true;
        try {
            try (Statement statement = m_connection.createStatement()) {
            	// The three statements run as one transaction: all apply on commit or none on
            	// rollback. Auto-commit is switched back on afterwards, so later writes on
            	// this connection commit as before.
            	m_connection.setAutoCommit(false);
            	// Rows with a destpath whose name is not a lina file take destpath as their path,
            	// and destpath is cleared. This runs before the third statement, so the subquery
            	// still sees the backup row.
            	statement.addBatch("update  required_packages set path = destpath, destpath=null where destpath is not NULL and name NOT IN (select name from LINA_FILE_DEPLOYMENT)");
                // Removes the two named entries from required_packages; the names come from
                // Constants and are joined into the SQL text.
                statement.addBatch("delete from required_packages where name='"+ Constants.SSP_INI_CONFIG +"'"+ " or name='"+ Constants.RUNNING_CONFIG_BACKUP_NAME +"'");
                statement.addBatch("delete from LINA_FILE_DEPLOYMENT where "
                		+ "name='"+ Constants.RUNNING_CONFIG_BACKUP_NAME +"'");
                int[] ret = statement.executeBatch();
                // Commits only after all three statements ran; a failure in any of them goes to
                // the catch before this.
                m_connection.commit();
                logger.info("SQL update returned "+ Arrays.toString(ret));
        }
        } catch (SQLException e) {
       
            logger.error("Error while getting required packages", e);
            try {
            	// Undoes whatever part of the batch ran before the failure.
            	m_connection.rollback();
			} catch (SQLException ex) {
				 logger.error("Could not revert changes", e);
			}
            status = false;
        } finally {
            try {
            	// Runs on success and on failure, so the connection always goes back to
            	// auto-commit.
            	m_connection.setAutoCommit(true);
            } catch (SQLException ex) {
            	logger.error("Could not restore auto-commit", ex);
            }
        }
        return status;
    }
	
}
