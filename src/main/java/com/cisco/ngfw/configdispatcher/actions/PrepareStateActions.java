/*
 * Runs the prepare stage of a deployment state machine. doIt takes a StartDeployment, records it,
 * makes this node the master and asks Lina for its configuration checksum.
 * linaChecksumAndPackageValidityTest then compares the checksum it is given with the one in the
 * deployment database and either queues an SSP save trigger, hands the message to the app
 * communicator, or queues a FAILURE trigger. The other handlers serve HA standby and cluster slave
 * nodes: they unarchive a policy bundle, pulling it from the peer with rsync when configured, and
 * queue follow-up triggers. All results travel as ResponseTriggers on the deque given to the
 * constructor, and doIt must run first because it sets the message and the static database name
 * that the later handlers read.
 */
package com.cisco.ngfw.configdispatcher.actions;

import com.cisco.ngfw.configdispatcher.deploymentdb.DeploymentDbHandler;
import com.cisco.ngfw.configdispatcher.enums.Constants;
import com.cisco.ngfw.configdispatcher.enums.EnumeratedDeploymentModes;
import com.cisco.ngfw.configdispatcher.enums.EnumeratedDeploymentTypes;
import com.cisco.ngfw.configdispatcher.enums.EnumeratedLogTime;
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
import com.cisco.ngfw.external.utils.LinuxSystemCommand;
import com.cisco.ngfw.external.utils.RsyncUtil;
import com.cisco.ngfw.messages.DeploymentStatus;
import com.cisco.ngfw.messages.StartDeployment;
import com.cisco.ngfw.utils.NgfwMgrPropUtil;
import com.cisco.ngfw.utils.Util;
import com.github.oxo42.stateless4j.delegates.Action1;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingDeque;

import org.apache.log4j.Logger;

/**
 * The state machine calls doIt with the StartDeployment message, while ChecksumHandler supplies
 * the three communicators and the methods that put triggers on the shared deque.
 */
public class PrepareStateActions  extends ChecksumHandler implements Action1<StartDeployment> 
{
    private static Logger logger = Logger.getLogger(PrepareStateActions.class);
    /**
     * Reset to true at the start of each validity test and cleared on a checksum mismatch or a
     * database failure; isCheckSumMatch exposes the last result.
     */
    private boolean checkSumMatch = true;
    /**
     * Separates a database failure from a plain mismatch, so each case queues exactly one FAILURE
     * trigger.
     */
    private boolean dbConnectionStatus = true;
    /**
     * Static, so every instance shares it; it stays empty until doIt derives it from a message.
     */
    private static String dbName = "";
    /**
     * These codes are compared with exitValue and rsync status results; both success codes are 0.
     */
    public int APP_CONFIG_SUCCESS = 0;
    public int SUCCESS = 0;
    public int FAILURE = 1;

    /**
     * Set by doIt, the setter and handleClusterSspDeployRequest; the validity test and
     * sendFailedDeploymentMessage read its transaction id, so it must be set before they run.
     */
    private StartDeployment startDeploymentMessage;
    
    public PrepareStateActions (LinaCommunicatorInterface linaCommunicator, CcmCommunicatorInterface 
    		ccmCommunicator, AppCommunicatorInterface appCommunicator,
    		BlockingDeque<ResponseTrigger> deque){ 
		super(linaCommunicator, ccmCommunicator, appCommunicator,deque);
    }
    
	public void getLinaConfigurationChecksum()
    {
        logger.trace("Requesting Lina communicator for checksum");
        // The call returns nothing, so this class receives the checksum only as the argument of
        // linaChecksumAndPackageValidityTest.
        getLinaCommunicator().getLinaConfigChecksum();
    }
        
    public StartDeployment getStartDeploymentMessage() {
    	return startDeploymentMessage;
	}

	public void setStartDeploymentMessage(StartDeployment startDeploymentMessageHandler) {
		startDeploymentMessage = startDeploymentMessageHandler;
	}

	@Override
    public void doIt(StartDeployment message) 
    {
		startDeploymentMessage = message;
		ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars().setClusterDeploymentVarsForClustering();
		// The relocated path is stored for the later database connection, but the log line that
		// follows shows the path before relocation.
		dbName = Util.relocate(StringUtils.getDeploymentDbPath(message));
		logger.debug("Prepare State: deploymentDatabase = " + StringUtils.getDeploymentDbPath(message));
        logger.debug("Old Active/Master nodeId is : " + ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars().getMasterNodeId());
        
        // This node becomes the active/master node, so the masterNodeId is set to our own nodeId.
        ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars().setMasterNodeId(DeploymentInfo.getDeploymentInfo().getNodeId());
        
		logger.debug("New Active/Master nodeId is : " + ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars().getMasterNodeId());
    	
		// Requested last, after the database name and master id are in place, because the reply
		// handler depends on both.
		getLinaConfigurationChecksum();
    }

    public void linaChecksumAndPackageValidityTest(String checksum) {

        // Resetting both flags on each call keeps a previous deployment's failure from leaking
        // into this one.
        checkSumMatch = true;
        dbConnectionStatus = true;
        logger.debug("Received Checksum from Lina:" + checksum);
        DeploymentDbHandler ddb = new DeploymentDbHandler();
        ResponseTrigger trigger = null;
        // Stays NORMAL_DEPLOYMENT if the type cannot be read from the database.
        EnumeratedDeploymentTypes deployType = EnumeratedDeploymentTypes.NORMAL_DEPLOYMENT;
        boolean hasSSPTablecontent = false;
		try {
			// A refused connection is turned into an SQLException so it takes the same failure
			// path as query errors, and the finally block still disconnects.
			if (!ddb.connect(dbName))
				throw new SQLException();
            logger.debug("Lina Checksum from Deployment Db:" + ddb.getLinaDeltaChecksum());
            // Both checksums are sanitized before equals, so the comparison is on the cleaned
            // strings.
            String umCS = StringUtils.sanitize(ddb.getLinaDeltaChecksum());
            String linaCS = StringUtils.sanitize(checksum);
            try {
            	// valueOf throws for a name matching no constant; for example, an unrecognised
            	// stored type leaves deployType at NORMAL_DEPLOYMENT with only a warning.
            	deployType = EnumeratedDeploymentTypes.valueOf(StringUtils.sanitize(ddb.getDeploymentTypeFromMultiDeviceDeployTable()));
            }
            catch (Exception e) {
            	logger.warn("could not find deployType from DB. Falling back to NORMAL_DEPLOYMENT");
            }
            // A mismatch only sets the flag here; the FAILURE trigger is queued after the database
            // is disconnected.
            if (!umCS.equals(linaCS)) {
            	checkSumMatch = false;
                logger.error("Checksum from DB '" + ddb.getLinaDeltaChecksum()
                        + "' does not match retrieved checksum '" + checksum + "'");
            }
            
            hasSSPTablecontent = ddb.doesTableExist("ssp_config");
            logger.debug("SSP Table content found in deploy DB: " + hasSSPTablecontent);
            // An HA SSP deployment with no ssp_config table is downgraded in memory, in
            // DeploymentInfo and in the database row, so every later reader sees
            // NORMAL_DEPLOYMENT.
            if(deployType == EnumeratedDeploymentTypes.SSP_FTD_HA_DEPLOY && !hasSSPTablecontent){
            	logger.debug("No SSP table content found, hence setting to NORMAL_DEPLOYMENT type");
            	deployType = EnumeratedDeploymentTypes.NORMAL_DEPLOYMENT;
               	DeploymentInfo.getDeploymentInfo().setDeploymentType(EnumeratedDeploymentTypes.NORMAL_DEPLOYMENT.toString());
               	ddb.updateQuery("multi_device_deploy_type", "deployment_type", EnumeratedDeploymentTypes.NORMAL_DEPLOYMENT.toString());
            }
		} catch (SQLException e) {
			// Clearing both flags makes the code after finally queue nothing more, because this
			// catch has already queued the FAILURE trigger.
			checkSumMatch = false;
			dbConnectionStatus = false;
			logger.error("DB Path/Connection Failure :- Check your dB path and make sure the dB exists: " +
			    dbName + " ",e);
			HashMap<String, String> errorMap = new HashMap<String, String>();
			errorMap.put("DB Connection Failure","DbPath / Connection Error - Check your dB path and make sure the dB exists:" +
			    dbName + " ");
			HashMapStringWrapper hashMapStringWrapper = new HashMapStringWrapper(errorMap);
			trigger = new ResponseTrigger(
		    		FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.FAILURE),
		    		HashMapStringWrapper.class,hashMapStringWrapper
		    		);
			insertResponseTriggerIntoQ(trigger);
		} finally {
			ddb.disconnect();
		}

		// The SSP save route applies to the three SSP types, and to the two HA role types only
		// when ssp_config exists. For example, BECOME_HA_SECONDARY without that table goes to
		// prepareAppConfig.
		if (checkSumMatch)
		{
			logger.debug("Lina Checksum and Checksum from DB matched for " + startDeploymentMessage.getTransactionId());
			// check the deployType content and insert the corresponding trigger
			if((deployType == EnumeratedDeploymentTypes.SSP_ONLY_DEPLOY)
	        || (deployType == EnumeratedDeploymentTypes.SSP_PLUS_FTD_DEPLOY)
	        || (deployType == EnumeratedDeploymentTypes.SSP_FTD_HA_DEPLOY)
	        || ((deployType == EnumeratedDeploymentTypes.BECOME_HA_PRIMARY
	        	|| deployType == EnumeratedDeploymentTypes.BECOME_HA_SECONDARY)
	        	&& hasSSPTablecontent)){
				ResponseTrigger t = new ResponseTrigger(
	        		FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.SSP_SAVE_CONTENT_TRIGGER),
	        		StartDeployment.class, startDeploymentMessage
	        		);
	        	insertResponseTriggerIntoQ(t);
			}
			else{
		    getAppCommunicator().prepareAppConfig(startDeploymentMessage);
			}
		}
		else{
			// Reached only on a real checksum mismatch; database failures were already reported in
			// the catch.
			if (dbConnectionStatus == true)
			{
				HashMap<String, String> errorMap = new HashMap<String, String>();
				errorMap.put("ChecksumFailed","The checksum that was received from LINA does not match the one received from CCM");
		    	HashMapStringWrapper hashMapStringWrapper = new HashMapStringWrapper(errorMap);
				trigger = new ResponseTrigger(
			    		FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.FAILURE),
			    		HashMapStringWrapper.class, hashMapStringWrapper
			    		);
				insertResponseTriggerIntoQ(trigger);
			}
		}
    }
    
    /**
     * Builds a failed DeploymentStatus message and queues it: to the clean state in single device mode,
     * otherwise to release Lina.
     * @param errorDict
     */
	public void sendFailedDeploymentMessage(HashMapStringWrapper errorDict){
		DeploymentStatus deploymentStatusHandler = new DeploymentStatus();
		StringBuilder sb = new StringBuilder();
    	// Each map entry becomes one "key : value" line; for example {"a"="b"} gives the log "a :
    	// b\n".
    	for(Map.Entry<String, String> entry : errorDict.getMap().entrySet()) {
    	   sb.append(entry.getKey()+ " : "+ entry.getValue() + "\n");
    	}
    	deploymentStatusHandler.setLinaOutput("Deployment Failed look at the log ");
    	deploymentStatusHandler.setStatus(DeploymentStatus.Status.FAILURE);
    	deploymentStatusHandler.setLog(sb.toString());
    	// Depends on startDeploymentMessage having been set by doIt or a handler.
    	deploymentStatusHandler.setTransactionId(startDeploymentMessage.getTransactionId());
    	
    	HashMap<String, String> hm = errorDict.getMap();
    	// These three fields are read by fixed keys; a key that is missing from the map gives null
    	// for that field.
    	deploymentStatusHandler.setErrorCode(hm.get("errorCode"));
		deploymentStatusHandler.setErrorString(hm.get("errorString"));
		deploymentStatusHandler.setPosArguments(hm.get("posArguments"));
    	
		if (DeploymentInfo.getDeploymentInfo().getDeploymentMode() == EnumeratedDeploymentModes.SINGLE_DEVICE_MODE){
			// Single device mode
			insertResponseTriggerIntoQ(
	            new ResponseTrigger(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.GOTO_CLEAN_STATE), 
	        		DeploymentStatus.class, deploymentStatusHandler));
		}
		else {
			// Clustering / HA mode
			insertResponseTriggerIntoQ(
					new ResponseTrigger(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.CLUSTER_RELEASE_LINA_TRIGGER), 
			    		DeploymentStatus.class, deploymentStatusHandler));
		}
	}

	public void handleClusterAppConfigApplyRequest(String archiveFile) {
		// Starts the total deployment timer on standby or slave nodes, where doIt is not the entry
		// point.
		TimeUtils.getInstance().setStartLogTime(EnumeratedLogTime.TOTAL_DEPLOYMENT_TIME);

		// The mode check runs only when the JVM has assertions enabled.
		assert ((DeploymentInfo.getDeploymentInfo().getDeploymentMode() == EnumeratedDeploymentModes.HA_STANDBY) || 
        		(DeploymentInfo.getDeploymentInfo().getDeploymentMode() == EnumeratedDeploymentModes.CLUSTER_SLAVE));
        String pkgArchivePath = archiveFile;
        getAppCommunicator().prepareAppConfig(pkgArchivePath);
	}

	public void handleClusterSspDeployRequest(StartDeployment startDeployment) {
		logger.info("Its inside handleClusterSspDeployRequest");

        startDeploymentMessage = startDeployment;
		// The SSP save trigger is queued only when unarchiving succeeded.
		LinuxSystemCommand.CommandResult unarchiveResult = clusterSspPkgUnArchive(Constants.ARCHIVE_NAME);
		if (unarchiveResult.exitValue != SUCCESS) {
			logger.error("Unarchiving Ssp config bundle failed");
			insertResponseTriggerIntoQ(new ResponseTrigger(
	                FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.CLUSTER_PKG_UNARCHIVE_FAILURE)));
			return;
		}
        // Default path is SSP_DEPLOY_PREFIX + "db/" + transaction id; for example, transaction
        // "42" gives SSP_DEPLOY_PREFIX + "db/42".
        String deploymentPath = Constants.SSP_DEPLOY_PREFIX + "db" + "/" + startDeploymentMessage.getTransactionId();
        // valueOf throws if the stored global deployment type matches no constant.
        if(EnumeratedDeploymentTypes.valueOf(ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars().getDeploymentType())
        		== EnumeratedDeploymentTypes.SSP_FTD_HA_DEPLOY){
	        // For HA SSP deployments the path comes from the archived deployment DB path with
	        // every "/ngfw" and DB_NAME occurrence removed, leaving its directory part, and the
	        // database name is set to DB_NAME to match.
	        deploymentPath = getAppCommunicator().handleArchiveDeploymentDb().replace("/ngfw", "").replace(Constants.DB_NAME, "");
	        startDeploymentMessage.setDeploymentDatabase(Constants.DB_NAME);
        }

        startDeploymentMessage.setDeploymentPath(deploymentPath);
        logger.info("Path is : " + startDeploymentMessage.getDeploymentPath());
        ResponseTrigger t = new ResponseTrigger(
        		FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.SSP_SAVE_CONTENT_TRIGGER),
        		StartDeployment.class, startDeploymentMessage
        		);
        insertResponseTriggerIntoQ(t);
	}
	
	/**
	 * Returns exitValue SUCCESS only when the bundle tree was unarchived into DEPLOY_PREFIX; the
	 * SSP unarchive end time is logged only in that case.
	 */
	private LinuxSystemCommand.CommandResult clusterSspPkgUnArchive(String archiveFileName){
		logger.info("Unarchiving Ssp config bundle");
		TimeUtils.getInstance().setStartLogTime(EnumeratedLogTime.SSP_DEPLOY_UNARCHIVE_TIME);
		
		int result = FAILURE;
		LinuxSystemCommand.CommandResult cmdResult = null;
		// Default location is the Lina-visible directory; the rsync property below can redirect it
		// to /tmp/.
		String archivePath = StringUtils.linaVisiblePath("") + archiveFileName;

		/* When rsync based replication is enabled, the bundle is taken from /tmp/; an HA standby node
		 * first pulls it from its peer with rsync */
		logger.info("Rsync based File Transfer Enabled:"+NgfwMgrPropUtil.getProperty("replicate_policy_bundle_using_rsync", "false"));
		// Only the exact string "true" enables rsync mode; the default "false" and any other value
		// keep the default path.
		if(NgfwMgrPropUtil.getProperty("replicate_policy_bundle_using_rsync", "false").equals("true"))
		{	
			archivePath = "/tmp/"+ archiveFileName;
			if (DeploymentInfo.getDeploymentInfo().getDeploymentMode() == EnumeratedDeploymentModes.HA_STANDBY)
	        {
				// The node's own role selects the peer address from MY_ROLE_TO_RSYNC_PEER_IP_MAP.
				String nodeRole = DeploymentInfo.getDeploymentInfo().isNodeHaPrimary() ? "PRIMARY" : "SECONDARY";
				// Defaults are a 180000 timeout, 1 retry and a 10000 wait, with a rate of "0"
				// passed as the bandwidth argument.
				long timeout = Long.parseLong(NgfwMgrPropUtil.getProperty("rsync_file_transfer_timeout",
						"180000").trim());
				int retryCount = NgfwMgrPropUtil.getInt("rsync_file_transfer_retry_count", 1);
				long waitTime = Long.parseLong(NgfwMgrPropUtil.getProperty("rsync_file_transfer_wait_time", "10000").trim());
				String bandwidth =  NgfwMgrPropUtil.getProperty("rsync_transfer_bandwidth_rate", "0");
				String ryncOpts = HelperUtils.getRsyncOptsforFTD();

				TimeUtils.getInstance().setStartLogTime(EnumeratedLogTime.CLUSTER_FILE_COPY_TIME);
				// The loop makes retryCount + 1 attempts. With the default of 1, attempt 0 fails,
				// waits 10000 ms, then attempt 1 fails and logs that retries are exhausted.
				for (int attempt = 0; attempt <= retryCount; attempt++){
					int fileRetrievalStatus = RsyncUtil.getFileFromPeer("ftdha", Constants.MY_ROLE_TO_RSYNC_PEER_IP_MAP.get(nodeRole),
							archiveFileName, "/tmp/",11789, ryncOpts, timeout,bandwidth);
					if(fileRetrievalStatus == SUCCESS)
					{
						// File retrival successful, break out of retry loop
						logger.info("Rsync: File retrieval successful");
						TimeUtils.getInstance().setEndLogTime(EnumeratedLogTime.CLUSTER_FILE_COPY_TIME);
						break;
					}
					logger.info(":attempt:"+attempt +":MaxretryCount:"+retryCount);
					// The wait happens only between attempts, never after the last one.
					if(attempt < retryCount){
						// We still have retry attempts left
						logger.info("Wait before retrying: Rsync File pull attempt "+(attempt+1));
						try {
							Thread.sleep(waitTime);
						}catch(Exception e){
							// Ignore
						}
						
					}
					else{
						// All retries exhausted
						logger.info("All retry attempts exhausted, unable to pull file from Active node. Retry Count:"+retryCount);

					}
				}	
	        }
		}
		
	    try{
	    	// Recorded before unarchiving, so the global holds the path even when unarchiving
	    	// fails.
	    	ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars().setPolicyBundlePathInSlave(archivePath);
			// The boolean from unarchiveBundleTree is mapped to SUCCESS or FAILURE and wrapped in
			// a CommandResult so callers can test exitValue.
			result = FileOperations.unarchiveBundleTree(archivePath, Constants.DEPLOY_PREFIX) ? SUCCESS : FAILURE;
	    	cmdResult = new LinuxSystemCommand().new CommandResult(result);
	    } catch (Exception e){
	        logger.error("Exception while unarchiving Ssp config bundle ", e);
	        // If unarchiveBundleTree throws, result still holds its initial FAILURE.
	        cmdResult = new LinuxSystemCommand().new CommandResult(result);
	    }
	    
	    if(cmdResult.exitValue != SUCCESS){
	    	return cmdResult;
	    }
    	TimeUtils.getInstance().setEndLogTime(EnumeratedLogTime.SSP_DEPLOY_UNARCHIVE_TIME);
		return cmdResult;
	}
	
	public void handleFtdDeployAfterSspSuccess(StartDeployment deplMsg){
		/** 
         * On HA standby / cluster slave nodes start capturing the total deployment time
         */
		if(Util.isKP() && (DeploymentInfo.getDeploymentInfo().getDeploymentMode() == EnumeratedDeploymentModes.HA_STANDBY
				|| DeploymentInfo.getDeploymentInfo().getDeploymentMode() == EnumeratedDeploymentModes.CLUSTER_SLAVE)){
			TimeUtils.getInstance().setStartLogTime(EnumeratedLogTime.TOTAL_DEPLOYMENT_TIME);
			getAppCommunicator().prepareAppConfig(ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars			
	        ().getFilePathName());
		}
		else{
			getAppCommunicator().prepareAppConfig(deplMsg);
		}
	}

	public boolean isCheckSumMatch() {
		return checkSumMatch;
	}
	
	public void setCheckSumMatch(boolean checkSumMatch) {
		this.checkSumMatch = checkSumMatch;
	}
	
	//deploys the apps of a slave node that joined and queues the matching trigger
	public void handleSlaveNodeAppDeploymentWhenNewNodeJoin() {
		LinuxSystemCommand.CommandResult cmdResult = null;
		
		cmdResult = getAppCommunicator().handleSlaveNodeAppDeployment();

        // On success the retained archive path rides on CLUSTER_SLAVE_PREPARE_SUCCESS; any other
        // exit value queues the unarchive failure trigger with no payload.
        if(cmdResult.exitValue == APP_CONFIG_SUCCESS){
        	String archiveFile = ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars().getFilePathName();
	    	logger.debug("ArchiveFile name which was retained is : " + archiveFile);
	    	
	    	insertResponseTriggerIntoQ(new ResponseTrigger(
	                FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.CLUSTER_SLAVE_PREPARE_SUCCESS), 
	                String.class, archiveFile));
        }
        else{
        	insertResponseTriggerIntoQ(new ResponseTrigger(
	                FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.CLUSTER_PKG_UNARCHIVE_FAILURE)));
        }
	}

	@Override
	public void handleStartupCheckSumResponse(HashMapStringWrapper wrapper) {
		// The base handling runs first; only afterwards is the slave-prepare startup checksum flag
		// cleared.
		super.handleStartupCheckSumResponse(wrapper);
		//reset the flag since it controls the flow between the two states
		ClusteringDeploymentGlobalVars clusteringDeploymentGlobalVars = ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars();
        clusteringDeploymentGlobalVars.setStartUpChecksumDuringSlavePrepare(false);
	}

	public void handleHoldTimeoutHoldAbortAndAppSyncTimeoutResponseFromLina(
			String errorResponseMessage) {
		//Use the flag to skip app-sync request to peer (Active), while taking decision to goto
		//release state.
		ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars().setClusterAppSyncSkipped(true);
		// The flag is set before queuing, and the trigger goes to the head of the deque, so it is
		// handled ahead of triggers already waiting.
		insertResponseTriggerIntoHeadOfQ(
				HelperUtils.gotoEndDeploymentNotificationStateOnLinaHoldFailures(
					errorResponseMessage)
				);
    }
	
}
