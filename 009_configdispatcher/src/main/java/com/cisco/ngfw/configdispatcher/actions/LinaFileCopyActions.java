/*
 * Copies the files a deployment supplies onto the lina flash, as one step of a deployment state
 * machine, and keeps a backup so the change can later be committed or rolled back. Both doIt
 * overloads run linaFileCopyOperations, as master or as cluster slave. That routine reads the file
 * list and root directories from the deployment database, backs up the startup flash files into
 * Constants.TEMP_ROLLBACK_DIR, copies each file and records the new list in the
 * CurrentFlashContents table. Results reach the state machine as ResponseTrigger objects put on
 * the shared deque, not as return values. commitLinaFileData and rollbackLinaFileData rely on the
 * startDeployment and archivePath fields set by an earlier copy on the same instance.
 */
package com.cisco.ngfw.configdispatcher.actions;

import com.cisco.ngfw.AppLauncher;
import com.cisco.ngfw.configdispatcher.data.LinaFileInfo;
import com.cisco.ngfw.configdispatcher.deploymentdb.DeploymentDbHandler;
import com.cisco.ngfw.configdispatcher.enums.Constants;
import com.cisco.ngfw.configdispatcher.enums.EnumeratedDeploymentModes;
import com.cisco.ngfw.configdispatcher.enums.EnumeratedLogTime;
import com.cisco.ngfw.configdispatcher.enums.EnumeratedStates;
import com.cisco.ngfw.configdispatcher.enums.EnumeratedTrigger;
import com.cisco.ngfw.configdispatcher.interfaces.AppCommunicatorInterface;
import com.cisco.ngfw.configdispatcher.interfaces.CcmCommunicatorInterface;
import com.cisco.ngfw.configdispatcher.interfaces.LinaCommunicatorInterface;
import com.cisco.ngfw.configdispatcher.states.ClusteringDeploymentGlobalVars;
import com.cisco.ngfw.configdispatcher.states.DeploymentInfo;
import com.cisco.ngfw.configdispatcher.triggers.FsmTriggerSingletonFactory;
import com.cisco.ngfw.configdispatcher.triggers.HashMapStringWrapper;
import com.cisco.ngfw.configdispatcher.triggers.ResponseTrigger;
import com.cisco.ngfw.configdispatcher.utils.FileOperations;
import com.cisco.ngfw.configdispatcher.utils.HelperUtils;
import com.cisco.ngfw.configdispatcher.utils.StringUtils;
import com.cisco.ngfw.configdispatcher.utils.TimeUtils;
import com.cisco.ngfw.messages.DeploymentStatus;
import com.cisco.ngfw.messages.StartDeployment;
import com.cisco.ngfw.utils.Util;
import com.github.oxo42.stateless4j.delegates.Action1;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingDeque;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.hibernate.Query;
import org.hibernate.Session;

/**
 * Implements stateless4j Action1 so the state machine can pass the StartDeployment message to
 * doIt; checksum handling and the trigger queue come from ChecksumHandler.
 */
public class LinaFileCopyActions extends ChecksumHandler implements Action1<StartDeployment>
{
	private static final Logger logger = Logger.getLogger(LinaFileCopyActions.class);
	
	/**
	 * Set only by doIt(StartDeployment) and reused later to build master success and failure
	 * triggers, including in handleLinaFileConfResultFromSlave.
	 */
	private StartDeployment startDeployment;
	
	/**
	 * Holds the database path of the last copy; cleanupLinaFlash reopens this same database during
	 * commit, so a commit before any copy has no path to use.
	 */
	private String archivePath;
	
	public LinaFileCopyActions(LinaCommunicatorInterface linaCommunicator, 
							  CcmCommunicatorInterface ccmCommunicator,
							  AppCommunicatorInterface appCommunicator, 
							  BlockingDeque<ResponseTrigger> deque)
	{
		super(linaCommunicator, ccmCommunicator, appCommunicator, deque);
	}
	
	/**
	 * Builds the failure trigger for this step from a FAILURE DeploymentStatus carrying the text,
	 * the current time, the transaction id and an empty lina output. When Util.getDeviceModel()
	 * returns 77, the failure is wrapped in an SSP rollback trigger that carries a follow-up
	 * trigger. Other models get LINA_FILE_COPY_FAILURE directly, tagged with
	 * LINA_CONFIG_FILE_COPY_STATE. An IOException in the try block is logged, and null is
	 * returned.
	 */
	private ResponseTrigger populateFailedDeploymentStatus(StartDeployment startDeploymentMessage, String errorContent)
	{
		ResponseTrigger trigger = null;
		
		DeploymentStatus deploymentStatusMessage = new DeploymentStatus();
		deploymentStatusMessage.setLog(errorContent);
		deploymentStatusMessage.setTimestamp(System.currentTimeMillis());
		deploymentStatusMessage.setTransactionId(startDeploymentMessage.getTransactionId());
		deploymentStatusMessage.setStatus(DeploymentStatus.Status.FAILURE);
        deploymentStatusMessage.setLinaOutput("");
        
        try
        {
        	//We need to allow SSP to rollback in case of SSP managed device
			if (Util.getDeviceModel().intValue() == 77)
			{
				EnumeratedDeploymentModes deplMode = DeploymentInfo.getDeploymentInfo().getDeploymentMode();
				
				// CLUSTER_MASTER or HA_ACTIVE, for example, take this branch (the "on active"
				// rollback, then FAILURE); SINGLE_DEVICE_MODE and HA_STANDBY take the else branch
				// (plain rollback, then LINA_FILE_COPY_FAILURE).
				if ((deplMode != EnumeratedDeploymentModes.SINGLE_DEVICE_MODE) && (deplMode != EnumeratedDeploymentModes.HA_STANDBY))
				{
					ResponseTrigger nextTrigger = new ResponseTrigger(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.FAILURE),
			 	  			DeploymentStatus.class, deploymentStatusMessage);
					
					trigger = new ResponseTrigger(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.SSP_ROLLBACK_AFTER_CONFIG_FAILURE_ON_ACTIVE),
								DeploymentStatus.class,deploymentStatusMessage,
			        			ResponseTrigger.class,nextTrigger);
				}
				else
				{
					ResponseTrigger nextTrigger = new ResponseTrigger(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.LINA_FILE_COPY_FAILURE),
			                EnumeratedStates.class, EnumeratedStates.LINA_CONFIG_FILE_COPY_STATE, DeploymentStatus.class,
			                deploymentStatusMessage);
					
					trigger = new ResponseTrigger(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.SSP_ROLLBACK_AFTER_CONFIG_FAILURE),
	        				DeploymentStatus.class,deploymentStatusMessage,
	        				ResponseTrigger.class,nextTrigger);
				}
			}
			else
			{	
				trigger = new ResponseTrigger(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.LINA_FILE_COPY_FAILURE),
		                EnumeratedStates.class, EnumeratedStates.LINA_CONFIG_FILE_COPY_STATE, DeploymentStatus.class,
		                deploymentStatusMessage);	
			}
		}
        catch (IOException e) 
        {
        	logger.error(e);
		}
		
		return trigger;
	}
	
	/**
	 * Turns a slave's copy result into a master trigger. Both branches use the stored
	 * startDeployment, so doIt(StartDeployment) must have run on this instance first.
	 */
	public void handleLinaFileConfResultFromSlave(boolean status)
	{
		ResponseTrigger trigger = null;
		if (status)
		{
			trigger = new ResponseTrigger(FsmTriggerSingletonFactory
					.getTrigger(EnumeratedTrigger.LINA_CONFIG_FILE_COPY_SUCCESS),
					StartDeployment.class, startDeployment);
		}
		else
		{
			trigger = populateFailedDeploymentStatus(startDeployment, "Lina file copy on slave failed");
		}
		
		insertResponseTriggerIntoQ(trigger);
	}
	
	/**
	 * Core copy routine; isMaster selects deployment triggers (master) or CLUSTER_SLAVE_* triggers
	 * (slave). It returns false only after an early exit or an exception. A failed copy inside the
	 * loop still reaches the final return true, so the copy outcome goes out only through the
	 * queued trigger.
	 */
	private boolean linaFileCopyOperations(String archivePath, boolean isMaster)
	{
		if (isMaster)
		{
			// Only the master times the step; the matching end mark is set in the master reporting
			// branch below.
			TimeUtils.getInstance().setStartLogTime(
					EnumeratedLogTime.LINA_FILE_COPY_TIME);
		}
		
		DeploymentDbHandler ddb = null;
		String dbName = archivePath;
		this.archivePath = archivePath;
		try
		{
			ddb = new DeploymentDbHandler();
			
			ddb.connect(dbName);
			
			List<LinaFileInfo> files = ddb.getLinaFileInfo();
			Map<String,Boolean> linaDeployRootDirMap = ddb.getLinaRootDir();
			
			// getLinaRootDir can return null; an empty map lets validation and the root-dir loop
			// run with no directories.
			if (linaDeployRootDirMap == null)
			{
				linaDeployRootDirMap = new HashMap<String,Boolean>();
			}
			
			// The file list is checked against the root directory names with "/mnt/disk0/" as
			// base. Any non-empty result aborts before anything is backed up or copied.
			List<String> invalidPaths = 
					   LinaFileInfo.returnInvalidLinaPath(files, linaDeployRootDirMap.keySet(), "/mnt/disk0/");
			// Starts true, so a null or empty file list, or one whose sources are all missing,
			// ends as success.
			boolean isCopySuccess = true;
			String failedSourceFile = null;
			String failedDestination = null;
			
			// The master's failure text lists the bad paths, while the slave queues only
			// CLUSTER_SLAVE_APP_CONFIG_APPLY_FAILURE. The finally block still disconnects on
			// either early return.
			if (invalidPaths  != null && !invalidPaths.isEmpty())
			{
				logger.error("lina file copy failed. invalid paths detected " + invalidPaths);
				ResponseTrigger trigger = null;
				if (isMaster)
				{
					String errorContent = "Lina File Copy failure - Check if the lina files mentioned in the root directories"
							+ invalidPaths;
					
					trigger = populateFailedDeploymentStatus(startDeployment, errorContent);
					insertResponseTriggerIntoQ(trigger);
					return false;
				}
				else
				{
					trigger = new ResponseTrigger(FsmTriggerSingletonFactory
							.getTrigger(EnumeratedTrigger.CLUSTER_SLAVE_APP_CONFIG_APPLY_FAILURE));
					insertResponseTriggerIntoQ(trigger);
					return false;
				}
				
			}
			
			//Backup flash files
			logger.info("Evaluating files to be backed up");
			File tmpDir = new File(Constants.TEMP_ROLLBACK_DIR);
			if (!tmpDir.exists())
			{
				logger.info(String.format(" making backup directory  %s ", Constants.TEMP_ROLLBACK_DIR));	
				// forceMkdir also creates missing parent directories and throws IOException on
				// failure, which the generic catch turns into a failure trigger.
				FileUtils.forceMkdir(tmpDir);
			}
			
			List<LinaFileInfo> filesAlreadyBackedUp = new ArrayList<LinaFileInfo>();
			boolean skipBackingUp = false;
			List<LinaFileInfo> currentFilesInFlash = getFilesFromCurrentFlash();
			
			if (currentFilesInFlash == null)
			{
				currentFilesInFlash = new ArrayList<LinaFileInfo>();
			}
			// Read from the StartupFlashContents table; a query failure yields null, which is
			// treated here as no startup files.
			List<LinaFileInfo> startUpFilesInFlash = getFilesFromStartupFlash();
			if (startUpFilesInFlash == null)
			{
				startUpFilesInFlash = new ArrayList<LinaFileInfo>();
			}
			
			logger.info(String.format(" files in startup flash are %s", startUpFilesInFlash));
					
			// A startup file counts as already backed up only when it is gone from its flash path
			// but present under the backup directory, so it is left out of the copy below.
			for (LinaFileInfo file : startUpFilesInFlash)
			{
				File f = new File(file.getLinaPath());
				if (!f.exists())
				{
					// The backup path appends the whole lina path under TEMP_ROLLBACK_DIR, e.g.
					// "/mnt/disk0/a.txt" becomes TEMP_ROLLBACK_DIR + "/" + "/mnt/disk0/a.txt".
					// rollbackLinaFileData builds the same path to restore it.
					f = new File(Constants.TEMP_ROLLBACK_DIR + File.separator + file.getLinaPath());
					if (f.exists())
					{
						logger.info(String.format("file %s already backed up" , file.getLinaPath()));
						filesAlreadyBackedUp.add(file);
					}
				}	
			}
			
			// Equal sizes mean every startup file is already backed up. With no startup files both
			// sizes are 0, so backup is skipped.
			if ( filesAlreadyBackedUp.size() == startUpFilesInFlash.size())
			{
				skipBackingUp =true;
			}
		
			if(!skipBackingUp)
			{
				logger.info("Starting backup of lina flash files ");
				List<LinaFileInfo> filesToBeBackedUp = new ArrayList<LinaFileInfo>();
				filesToBeBackedUp.addAll(startUpFilesInFlash);
				// removeAll matches entries by LinaFileInfo.equals; the rest are copied one by
				// one, and the copy result is not checked here.
				filesToBeBackedUp.removeAll(filesAlreadyBackedUp);
				
				for (LinaFileInfo file : filesToBeBackedUp)
				{
					logger.info(String.format(" copying file %s to %s ", file.getLinaPath() , Constants.TEMP_ROLLBACK_DIR + File.separator + file.getLinaPath()));
					FileOperations.copy(file.getLinaPath(), Constants.TEMP_ROLLBACK_DIR + File.separator + file.getLinaPath());
				}
				logger.info("Backup of lina flash files complete.");
		    }

			// Root directories are registered with DeploymentInfo before copying. Their Boolean
			// delete flags are read only later, by cleanupLinaFlash.
			for (Map.Entry<String,Boolean> rootDirEntry : linaDeployRootDirMap.entrySet())
			{
				DeploymentInfo.getDeploymentInfo().addRootDir(rootDirEntry.getKey());
			}
				
			if (files != null && !files.isEmpty())
			{
				
				logger.info("Start copy of files to lina flash ");
				
				for (LinaFileInfo file : files)
				{
					String linaPath = file.getLinaPath();
					String deployPath = file.getDeployPath();
					// A missing source is logged and skipped without failing the step, and it is
					// not marked in DeploymentInfo.
					boolean doesSrcExist = Files.exists(Paths.get(deployPath));
					if (!doesSrcExist)
					{
						logger.error("File: " + deployPath + " does not exist.Skipping copy of this file");
						continue;
					}
					// Marked before copying, so a file whose copy fails is still recorded as
					// added.
					DeploymentInfo.getDeploymentInfo().markFileAddToLinaFlash(linaPath);
					logger.info(String.format(" copying file %s to %s ", deployPath, linaPath));
					// The first failed copy stops the loop and keeps its paths for the master's
					// message. Files copied before it stay on flash.
					isCopySuccess = FileOperations.copy(deployPath, linaPath);
					logger.info("file copy status is :" + isCopySuccess);
					if (!isCopySuccess)
					{
						failedSourceFile = file.getDeployPath();
						failedDestination = file.getLinaPath();
						logger.error("copying failed from src:" + file.getDeployPath() + " dest:" + file.getLinaPath());
						break;
					}
				}
				
				// CurrentFlashContents is replaced only when every copy succeeded: all rows are
				// deleted, then the deployment's list is saved. These run in separate sessions and
				// transactions, and on failure the table keeps its previous rows.
				if (isCopySuccess)
				{
					logger.info("Copy of files to lina flash complete");
					deleteFilesFromCurrentFlash();
					updateFileListToCurrentFlash(files);
				}
			}
			
			ResponseTrigger trigger = null;
			if (isMaster)
			{
				TimeUtils.getInstance().setEndLogTime(
						EnumeratedLogTime.LINA_FILE_COPY_TIME);

				logger.trace("Deployment Time for Lina File Copy: "
						+ TimeUtils
								.getInstance()
								.totalEndToEndTime(
										EnumeratedLogTime.LINA_FILE_COPY_TIME)
						+ " milliseconds");

				EnumeratedDeploymentModes mode = DeploymentInfo.getDeploymentInfo().getDeploymentMode();
				// A master in any other mode, such as HA_STANDBY, builds no trigger, so nothing is
				// queued for it.
				if (mode == EnumeratedDeploymentModes.SINGLE_DEVICE_MODE
						|| mode == EnumeratedDeploymentModes.HA_ACTIVE
						|| mode == EnumeratedDeploymentModes.CLUSTER_MASTER)
				{
					if (isCopySuccess)
					{
						trigger = new ResponseTrigger(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.LINA_CONFIG_FILE_COPY_SUCCESS), StartDeployment.class, startDeployment);
					}
					else
					{
						// E.g. src "/a" and dest "/b" give "Failed file copy  from /a to /b.
						// Please check/b".
						String errorContent = "Failed file copy  from " + failedSourceFile + " to " + failedDestination + ". Please check" + failedDestination;
						trigger = populateFailedDeploymentStatus(startDeployment, errorContent);
					}
				}
			}
			else
			{
				// Slave triggers carry no payload; the master learns the result through
				// handleLinaFileConfResultFromSlave.
				if (isCopySuccess)
				{
					trigger = new ResponseTrigger(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.CLUSTER_SLAVE_FILE_COPY_SUCCESS));
				}
				else
				{
					trigger = new ResponseTrigger(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.CLUSTER_SLAVE_FILE_COPY_FAILURE));
				}
			}
			
			if (trigger != null)
			{
				insertResponseTriggerIntoQ(trigger);
			}

		}
		catch (SQLException e)
		{
			// An SQLException from the deployment database calls lands here; as in the generic
			// catch below, master and slave each queue their own failure trigger and return false.
			logger.error("Could not connect to dB: " + dbName + " ",e);
			ResponseTrigger trigger = null;
			if (isMaster)
			{
				String errorContent = "DB Connection Failure DbPath / Connection Error - Check your dB path and make sure the dB exists";
				trigger = populateFailedDeploymentStatus(startDeployment, errorContent);
				insertResponseTriggerIntoQ(trigger);
			}
			else
			{
				trigger = new ResponseTrigger(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.CLUSTER_SLAVE_FILE_COPY_FAILURE));
				insertResponseTriggerIntoQ(trigger);
			}
			
			return false;
		}
		catch (Exception e)
		{
			logger.error("Unexpected exception",e);
			
			ResponseTrigger trigger = null;
			if (isMaster)
			{
				String errorContent = "Unknown error " + e.getMessage();
				trigger = populateFailedDeploymentStatus(startDeployment, errorContent);
				insertResponseTriggerIntoQ(trigger);
			}
			else
			{
				trigger = new ResponseTrigger(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.CLUSTER_SLAVE_FILE_COPY_FAILURE));
				insertResponseTriggerIntoQ(trigger);
			}
			return false;
		}
		finally
		{
			// Disconnect errors are swallowed, so they cannot replace the trigger already queued
			// or the return value.
			if (ddb != null)
			{
				try
				{
					ddb.disconnect();
				}
				catch(Throwable t)
				{}
			}
		}
		
		return true;
	}
	
	
	
	@Override
	public void doIt(StartDeployment startDeploymentMessage)
	{
		// Stored before the copy so every trigger built in linaFileCopyOperations and later
		// callbacks can use it.
		startDeployment = startDeploymentMessage;
		// The master path comes from StringUtils.getDeploymentDbPath and is passed through
		// Util.relocate.
		String archivePath = Util.relocate(StringUtils.getDeploymentDbPath(startDeploymentMessage));
		linaFileCopyOperations(archivePath ,true);
		
	}
	
	/**
	 * Slave entry point; startDeployment is left unchanged, and slave triggers do not use it.
	 */
	public void doIt(String archivePath)
	{
		linaFileCopyOperations(Util.relocate(archivePath), false);
	}
	
	/**
	 * Returns "" when the slave transaction id is null or empty. Otherwise it builds DEPLOY_PREFIX
	 * + "db/" + id + "/" + DB_NAME and drops the first five characters, the length of "/ngfw".
	 * E.g. a built "/ngfw/x/db/42/d" yields "/x/db/42/d".
	 */
	public String getArchiveDeploymentDb()
	{
		String transactionId = ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars().getSlaveTransactionId();
		
		if (null == transactionId || transactionId.isEmpty())
		{
			return "";
		}
		
		String relocated = new StringBuilder()
				.append(Constants.DEPLOY_PREFIX).append("db").append("/")
				.append(ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars().getSlaveTransactionId())
				.append("/").append(Constants.DB_NAME).toString();
		logger.debug("Latest db file:" + relocated);
		return relocated.substring("/ngfw".length());
	}
	
	/**
	 * Runs the HQL query "from CurrentFlashContents" in its own session; rows are returned as
	 * LinaFileInfo through an unchecked cast. Any Throwable is logged and null returned; the
	 * finally block always closes the session.
	 */
	private List<LinaFileInfo> getFilesFromCurrentFlash()
	{
		Session session = AppLauncher.getSessionFactory().openSession();
		List<LinaFileInfo> filesFromCurentFlash = null;
		try {
			session.beginTransaction();
			String sql = "from CurrentFlashContents";
			Query query = session.createQuery(sql);
			filesFromCurentFlash = query.list();
			session.disconnect();
		} catch (Throwable ex) {
			logger.error(ex);
			return filesFromCurentFlash;
		} finally {
			session.close();
		}
		
		return filesFromCurentFlash;
	}
	
	/**
	 * Same pattern as getFilesFromCurrentFlash, for the StartupFlashContents table.
	 */
	private List<LinaFileInfo> getFilesFromStartupFlash()
	{
		Session session = AppLauncher.getSessionFactory().openSession();
		List<LinaFileInfo> filesFromCurentFlash = null;
		try {
			session.beginTransaction();
			String sql = "from StartupFlashContents";
			Query query = session.createQuery(sql);
			filesFromCurentFlash = query.list();
			session.disconnect();
		} catch (Throwable ex) {
			logger.error(ex);
			return filesFromCurentFlash;
		} finally {
			session.close();
		}
		
		return filesFromCurentFlash;
	}
	
	
	/**
	 * Saves each entry under the entity name CurrentFlashContents in one transaction. A failure is
	 * only logged, so linaFileCopyOperations still reports success.
	 */
	private void updateFileListToCurrentFlash(List<LinaFileInfo> files)
	{
		Session session = AppLauncher.getSessionFactory().openSession();
		try {
			session.beginTransaction();
			for (LinaFileInfo file : files)
			{
				session.save("CurrentFlashContents", file);
			}
			session.getTransaction().commit();
			session.disconnect();
			logger.info(String.format("current flash updated with deployment db file entries %s", files));
		} catch (Throwable ex) {
			logger.error(ex);
			return;
		} finally {
			session.close();
		}

	}
	
	/**
	 * HQL bulk delete of all CurrentFlashContents rows; returns the row count, or -1 if anything
	 * fails.
	 */
	private int deleteFilesFromCurrentFlash()
	{
		Session session = AppLauncher.getSessionFactory().openSession();
		int result = -1;
		try {
			session.beginTransaction();
			String sql = "delete CurrentFlashContents";
			Query query = session.createQuery(sql);
			result = query.executeUpdate();
			session.getTransaction().commit();
			session.disconnect();
			logger.info("current flash contents in database cleared");
			return result;
		} catch (Throwable ex) {
			logger.error(ex);
			return result;
		} finally {
			session.close();
		}
		
	}
	
	/**
	 * Commits the deployed files. cleanupLinaFlash first prunes unreferenced files on flash. One
	 * transaction then replaces StartupFlashContents with copies of CurrentFlashContents, and the
	 * backup directory is removed. A line saying success or failure is appended to writeMemLog,
	 * which is returned.
	 */
	public String commitLinaFileData(String writeMemLog)
	{
		boolean isNodeRejoin = false;
		EnumeratedDeploymentModes deplMode = DeploymentInfo.getDeploymentInfo().getDeploymentMode();
		
		cleanupLinaFlash();
		Session session = AppLauncher.getSessionFactory().openSession();
		int result = -1;
		try {
			session.beginTransaction();
			String sql = "delete StartupFlashContents";
			Query query = session.createQuery(sql);
			result = query.executeUpdate();
			
			sql = "from CurrentFlashContents";
			query = session.createQuery(sql);
			List<LinaFileInfo> entries = query.list();
			if (entries != null && !entries.isEmpty())
			{
				for(LinaFileInfo entry : entries)
				{
					// The copy constructor gives a separate object to save under the
					// StartupFlashContents entity name.
					LinaFileInfo startupEntry = new LinaFileInfo(entry);
					session.save("StartupFlashContents", startupEntry);
				}
			}
			session.getTransaction().commit();
			session.disconnect();
			logger.info("startup flash contents in database cleraed");
			
			//delete the tmp dir
			FileOperations.removeDirectory(Constants.TEMP_ROLLBACK_DIR);
			// If removeDirectory throws, the catch appends the failure text even though the
			// database change is already committed.
			writeMemLog += "\n" + "Committed lina file data." + "\n";
			return writeMemLog;
		} catch (Throwable ex) {
			logger.error(ex);
			writeMemLog += "\n" + "failed to commit lina file data." + "\n";
			return writeMemLog;
		} finally {
			session.close();
		}
		
	}
	
	/**
	 * Restores flash to its startup state. Every file listed in CurrentFlashContents is deleted.
	 * In one transaction that table is cleared and refilled from StartupFlashContents while each
	 * file is copied back from the backup. The backup directory is then removed. When
	 * deploymentStatus is not null, its log gets a success or failure line.
	 */
	public void rollbackLinaFileData(DeploymentStatus deploymentStatus)
	{
		logger.info("lina file rollback start");
		boolean isNodeRejoin = false;
		Session session = AppLauncher.getSessionFactory().openSession();
		EnumeratedDeploymentModes mode =
				DeploymentInfo.getDeploymentInfo().getDeploymentMode();
		try {
			isNodeRejoin = DeploymentInfo.getDeploymentInfo().isHaSetupInProgress();
			List<LinaFileInfo> filesFromStartUp = getFilesFromStartupFlash();
			List<LinaFileInfo> filesFromCurrent = getFilesFromCurrentFlash(); 
			
			//delete and copy files individually
			for (LinaFileInfo file : filesFromCurrent)
			{
				logger.info(String.format("removing file %s ", file.getLinaPath()));
				FileOperations.removeFile(file.getLinaPath());
			}
			
			session.beginTransaction();
			String sql = "delete CurrentFlashContents";
			Query query = session.createQuery(sql);
			query.executeUpdate();
			
			// Null entries are skipped. An entry whose backup file is missing is still recorded as
			// current, so the table matches the startup list either way.
			for (LinaFileInfo file : filesFromStartUp)
			{
				if (file != null)
				{
					File f = new File(Constants.TEMP_ROLLBACK_DIR + File.separator + file.getLinaPath());
					if (f.exists())
					{
						logger.info(String.format("restoring file %s ", file.getLinaPath()));
						FileOperations.copy(Constants.TEMP_ROLLBACK_DIR + File.separator + file.getLinaPath(), file.getLinaPath());
					}
					else
					{
						logger.info(String.format("unable to restore file %s , file not found", file.getLinaPath()));
					}
					LinaFileInfo currentEntry = new LinaFileInfo(file);
					
					session.save("CurrentFlashContents", currentEntry);
				}
			}
			session.getTransaction().commit();
			session.disconnect();
			logger.info("Lina file rollback complete");
			//delete the tmp dir
			FileOperations.removeDirectory(Constants.TEMP_ROLLBACK_DIR);
			if (deploymentStatus != null)
			{
				deploymentStatus.setLog(deploymentStatus.getLog() + "\n Lina Files Rollback successful\n");
			}
		} catch (Throwable ex) {
			logger.error(ex);
			if (deploymentStatus != null)
			{
				deploymentStatus.setLog(deploymentStatus.getLog() + "\n Lina Files Rollback failed\n");
			}
			return;
		} finally {
			session.close();
		}
		
	}
	
	/**
	 * Prunes each deployment root directory using the database at archivePath. A directory whose
	 * flag is true loses every file (null retain list); any other keeps only the lina paths in the
	 * deployment. Exceptions are logged, and the handler is always disconnected.
	 */
	private void cleanupLinaFlash()
	{
		logger.trace("Cleaning up non referred files in lina Flash");
		
		DeploymentDbHandler ddb = new DeploymentDbHandler();
		String dbName = archivePath;
		
		try
		{
			ddb.connect(dbName);
			
			List<LinaFileInfo> files = ddb.getLinaFileInfo();
			// Paths to keep are the lina destinations of the deployment's files, as read from the
			// same database as the root directories.
			List<String> filesToRetain = LinaFileInfo.getLinaPathList(files);
			
			Map<String,Boolean> rootDirMap = ddb.getLinaRootDir();
			
			for (Map.Entry<String,Boolean> rootDir : rootDirMap.entrySet())
			{
				//If the deleteDir field is set for a particular directory
				//It means that all files in the current flash need to be purged
				boolean deleteDir = rootDir.getValue().booleanValue();
				
				if (deleteDir)
				{
					FileOperations.deleteFilesNotMatching(new File(rootDir.getKey()),null);
				}
				else
				{
					FileOperations.deleteFilesNotMatching(new File(rootDir.getKey()),filesToRetain);
				}
			}
		}
		catch (Exception e)
		{
			logger.error("Unexpected exception",e);
		}
		finally
		{
			ddb.disconnect();
		}
	}
	
	/**
	 * Always logs the failure; CLUSTER_DEPLOYMENT_END_NOTIFICATION is queued only while HA setup
	 * is in progress.
	 */
	public void handleAppSyncDoneFailureResponseFromLina(String appSyncDoneResponseStatus)
	{
		logger.error("Received app-sync-done failure with status:"+appSyncDoneResponseStatus+" from LINA during AppSync/NewNode "
				+ "join process. New Node lost connectivity with Master now. "
				+ "Please check SlaveNode logs for more details");
		
		if (DeploymentInfo.getDeploymentInfo().isHaSetupInProgress())
		{
			ResponseTrigger trigger = new ResponseTrigger(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.CLUSTER_DEPLOYMENT_END_NOTIFICATION));
			insertResponseTriggerIntoQ(trigger);			
		}
		
	}
	
	public void sendSlaveFileCopyRollbackDoneTrigger(String archivePath)
	{
		// The archive path travels as a String argument, so the slave's next rollback step works
		// on the same database.
		ResponseTrigger trigger = 
				new ResponseTrigger(
						FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.GOTO_SNORTAPP_ROLLBACK_ON_SLAVE), String.class,archivePath);
		insertResponseTriggerIntoQ(trigger);
	}
	
	public void sendSlaveFileCopyCommitDoneTrigger(String archivePath)
	{
		// Same as the rollback trigger above, but moves the slave to its commit step.
		ResponseTrigger trigger = 
				new ResponseTrigger(
						FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.GOTO_SNORTAPP_COMMIT_ON_SLAVE), String.class,archivePath);
		insertResponseTriggerIntoQ(trigger);
	}
	
	public void handleHoldTimeoutHoldAbortAndAppSyncTimeoutResponseFromLina(String errorResponseMessage)
	{
		EnumeratedDeploymentModes deploymentMode =
                DeploymentInfo.getDeploymentInfo().getDeploymentMode();
		
		// Only HA_ACTIVE and CLUSTER_MASTER queue the end-notification trigger built by
		// HelperUtils; in other modes the message is ignored.
		if (deploymentMode == EnumeratedDeploymentModes.HA_ACTIVE ||
			deploymentMode == EnumeratedDeploymentModes.CLUSTER_MASTER)
		{
			insertResponseTriggerIntoQ(HelperUtils.gotoEndDeploymentNotificationStateOnLinaHoldFailures(errorResponseMessage));
		}
	}

	public StartDeployment getStartDeployment()
	{
		return startDeployment;
	}
	
    /**
     * Handles the startup checksum response and then clears the
     * startup-checksum-during-slave-prepare flag.
     */
	@Override
    public void handleStartupCheckSumResponse(HashMapStringWrapper wrapper)
	{
	    super.handleStartupCheckSumResponse(wrapper);
	    ClusteringDeploymentGlobalVars clusteringDeploymentGlobalVars = 
	    ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars();
	    // Cleared only after the parent handler returns, so if it throws, the flag stays set.
	    clusteringDeploymentGlobalVars.setStartUpChecksumDuringSlavePrepare(false);
	}

}
