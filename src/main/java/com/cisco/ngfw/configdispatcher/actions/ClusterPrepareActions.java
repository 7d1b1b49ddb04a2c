/*
 * Prepares the policy bundle that is synced to a standby or secondary node, then moves the state
 * machine on by queuing a trigger on the shared deque. doIt checks that the archive exists and
 * polls Lina for the peer's heartbeat, comparing software versions. It can then strip listed Lina
 * files and, on a KP device during HA setup, merge an SSP config fetched from MIO into the bundle.
 * Finally it has the app communicator package the archive and queues the follow-up trigger, or
 * reports the failure. State is shared through the DeploymentInfo and
 * ClusteringDeploymentGlobalVars singletons rather than passed between methods.
 */
package com.cisco.ngfw.configdispatcher.actions;

import com.cisco.ngfw.configdispatcher.communicators.SspRestCommunicator;
import com.cisco.ngfw.configdispatcher.data.CDHeartBeatInfo;
import com.cisco.ngfw.configdispatcher.data.LinaFileInfo;
import com.cisco.ngfw.configdispatcher.enums.Constants;
import com.cisco.ngfw.configdispatcher.enums.EnumeratedDeploymentModes;
import com.cisco.ngfw.configdispatcher.enums.EnumeratedTrigger;
import com.cisco.ngfw.configdispatcher.enums.HaNodeState;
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
import com.cisco.ngfw.external.sspconverters.SspPlugin;
import com.cisco.ngfw.external.utils.LinuxSystemCommand;
import com.cisco.ngfw.messages.DeploymentStatus;
import com.cisco.ngfw.messages.RestRequest;
import com.cisco.ngfw.messages.StartDeployment;
import com.cisco.ngfw.utils.FileUtil;
import com.cisco.ngfw.utils.NgfwMgrPropUtil;
import com.cisco.ngfw.utils.PostDeployUtils;
import com.cisco.ngfw.utils.TarUtil;
import com.cisco.ngfw.utils.Util;
import com.github.oxo42.stateless4j.delegates.Action1;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.BlockingDeque;

import org.apache.log4j.Logger;

/**
 * Runs as the state machine action for a StartDeployment message. Every outcome is signalled by
 * queuing a ResponseTrigger or calling a failure handler, except a few early returns that only
 * log.
 */
public class ClusterPrepareActions extends CommunicatorAwareAction implements Action1<StartDeployment> {
	
	private static final Logger logger = Logger.getLogger(ClusterPrepareActions.class);
	public static final String ZIP_STATUS = "ZIP_STATUS";
	public static final String SUCCESS = "SUCCESS";
	public static final String ZIP_PATH = "ZIP_PATH";
	/**
	 * Holds the zip path from the global vars, without the deployment prefix, as read in doIt.
	 * That path, not the possibly rewritten relocatedPath, goes into the ZIP_PATH entry of the
	 * trigger.
	 */
	private String ZIP_FILE_PATH="";
	/**
	 * Cached by doIt so the no-argument handleClusterHoldAbortAndTimeouts can pass on the last
	 * message; it is null until doIt has run once.
	 */
	private StartDeployment startDeployment = null;

	public ClusterPrepareActions(LinaCommunicatorInterface linaCommunicator,
			CcmCommunicatorInterface ccmCommunicator,
			AppCommunicatorInterface appCommunicator,
			BlockingDeque<ResponseTrigger> deque) {
		 super(linaCommunicator, ccmCommunicator, appCommunicator, deque);
	}
	
	@Override
	public void doIt(StartDeployment startDeploymentMessage) {
		LinuxSystemCommand.CommandResult cmdResult=null;
		String deviceVersion=null;
		startDeployment = startDeploymentMessage;
		int count = 0;
		// Each loop pass below sleeps one second, so this value is both a pass limit and roughly
		// the wait in seconds.
		int max_sleep = ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars().getClusterHeartbeatWaitSeconds();

		long heartBeatTimeStamp=0;
		ClusteringDeploymentGlobalVars clusteringDeploymentGlobalVars= ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars();
		// Starts as the deployment prefix plus the stored zip path; the file-stripping and SSP
		// steps may replace it with a rebuilt archive path.
		String relocatedPath=getAppCommunicator().getDeploymentPrefix()+clusteringDeploymentGlobalVars.getZipFilePath();

		// A missing archive means there is no app config to sync, so the app states are skipped
		// and the sync-done trigger is queued at once.
		if(!Files.exists(Paths.get(relocatedPath)))
		{
			clusteringDeploymentGlobalVars.setClusterAppSyncSkipped(true);
			logger.info("APP Config "+clusteringDeploymentGlobalVars.getZipFilePath()+" is empty." +
					"Skipping app config states and sending App_SYNC_DONE to lina");
			goToSendAppSyncDone(startDeploymentMessage);
			return;
		}

		DeploymentInfo deploymentInfo = DeploymentInfo.getDeploymentInfo();
		int nodeId = deploymentInfo.getSyncInProgressNodeId();
		// With no entry for the node, heartBeatTimeStamp stays 0, so any positive message
		// timestamp makes the loop below wait.
		CDHeartBeatInfo cdHeartBeatInfoObj=deploymentInfo.getClusteringMapCdHeartbeat().get(nodeId);
		if (null != cdHeartBeatInfoObj) {
			heartBeatTimeStamp= cdHeartBeatInfoObj.getHeartBeatReceivedTimestampOnCD();
		}
		Long nodeStateMessageTimestamp = startDeploymentMessage.getMessageReceivedTimestampOnCD();
		logger.debug("nodeStateMessageTimestamp: " + nodeStateMessageTimestamp + " heartBeatTimeStamp :" + heartBeatTimeStamp);
		// For node id 254, don't wait for a heartbeat from the peer CD
		if (nodeId!=254) {
			// Polls until the peer's heartbeat is at least as new as the message, or the pass
			// limit is reached. For example, a message at 5000 and a heartbeat at 4000 keep it
			// looping until a heartbeat of 5000 or later arrives. Both timestamps are reread on
			// each pass because other code updates them while this thread sleeps.
			while (nodeStateMessageTimestamp > heartBeatTimeStamp && count < max_sleep) {

				try {
					// fetch heartbeat from Lina corresponding to the peer node id
					getLinaCommunicator().sendHeartBeatToNodeId(nodeId);
					Thread.sleep(1000);
					nodeStateMessageTimestamp = startDeploymentMessage.getMessageReceivedTimestampOnCD();
					cdHeartBeatInfoObj = deploymentInfo.getClusteringMapCdHeartbeat().get(nodeId);
					if (null != cdHeartBeatInfoObj) {
						heartBeatTimeStamp = cdHeartBeatInfoObj.getHeartBeatReceivedTimestampOnCD();
					}
					count++;
					logger.trace("Sleeping till hearing heartbeat from peer CD");
				} catch (InterruptedException e) {
					logger.error(
							"CD driver thread is interrupted. Stopped waiting for a heartbeat from peer CD and aborting App Sync",
							e);
					// An interrupt ends doIt without queuing any trigger.
					return;
				}
			}

			// Only checks that an entry exists, not that it is newer than the message, so a stale
			// heartbeat still counts as received.
			if (deploymentInfo.getClusteringMapCdHeartbeat().containsKey(nodeId)) {
				logger.info("Received Heartbeat from peer CD. Continuing with App Sync");
				logger.debug("After received heartbeat from peer CD, nodeStateMessageTimestamp: "
						+ nodeStateMessageTimestamp + " heartBeatTimeStamp :" + heartBeatTimeStamp);
			} else {
				logger.error("Did not receive Heartbeat from peer CD in " + max_sleep
						+ " seconds since App Sync Event");
			}
		}

		try {
			// If reading fails, deviceVersion stays null, which makes the version-mismatch check
			// below false, so sync proceeds.
			deviceVersion= com.cisco.ngfw.utils.Util.getDeviceSoftwareVersion();
			logger.debug(" Active device software version " +deviceVersion);
			if(null != cdHeartBeatInfoObj)
			{logger.debug(" Is CdHeartbeat received from the standby :"
						+ "     " + deploymentInfo.getClusteringMapCdHeartbeat().containsKey(nodeId)
						+ "  for the nodeId :" + nodeId);
				logger.debug(" Device software version of the standbynode "
						+ cdHeartBeatInfoObj.getDeviceSoftwareVersion());
				logger.info("Proceeding with Device version : " + deviceVersion + ", Peer version : "
						+ cdHeartBeatInfoObj.getDeviceSoftwareVersion() + ", isAppSync : "
						+ deploymentInfo.isHaSetupInProgress());
			}
		} catch (IOException e) {
			logger.error("Unable to load the IMS Config file to read the Device Software Version " + e.getMessage());
		}

		// Only during HA setup with a heartbeat entry for the node: if
		// StringUtils.isAppSyncAllowed rejects the two versions, sensor config sync is skipped and
		// the sync-done trigger is queued instead.
		if (deploymentInfo.isHaSetupInProgress() && deploymentInfo.getClusteringMapCdHeartbeat().containsKey(nodeId)
				&& deviceVersion != null
				&& !(StringUtils.isAppSyncAllowed(deviceVersion,
						cdHeartBeatInfoObj.getDeviceSoftwareVersion()))) {
			clusteringDeploymentGlobalVars.setClusterAppSyncSkipped(true);
        	logger.info("Skipping Sensor Configuration sync to secondary nodes since there is software version mismatch "
					+ "between two devices. Only Lina Configuration sync would be attempted at this point");
        	logger.info("Device version : " + deviceVersion + ", Peer version : " +cdHeartBeatInfoObj.getDeviceSoftwareVersion() );
			goToSendAppSyncDone(startDeploymentMessage);
			return;
		}

		List<LinaFileInfo> linaFilesToBeRemoved = clusteringDeploymentGlobalVars.getLinaFilesToBeRemoved();
		// The list is cleared after the archive is rebuilt so that the same files are not stripped
		// again on a later run.
		if(HelperUtils.isMD5SumRequiredForLinaFiles() && linaFilesToBeRemoved.size() > 0){
			logger.debug("Total number of lina files required to be removed from archive " +
					relocatedPath +" is " + linaFilesToBeRemoved.size());
			relocatedPath=removeLinaFilesFromArchive(relocatedPath, linaFilesToBeRemoved);
			logger.debug("Clearing lina files list as the archive is created " +
					relocatedPath);
			clusteringDeploymentGlobalVars.getLinaFilesToBeRemoved().clear();
		}
		
		//During HA formation, getting SSP config from MIO and adding it in the Current Policy Bundle
		try {
			// The temporary SSP directory is deleted and recreated first because its whole
			// contents are later packed into the new bundle, so leftover files would end up inside
			// it.
			if(Util.isKP() && deploymentInfo.isHaSetupInProgress()) {
				logger.info("During New Node join case in a KP device, Fetching SSP config using URL from MIO");
				String url = NgfwMgrPropUtil.getProperty(Constants.SSP_CONFIG_URL_DURING_NEW_NODE_JOIN_KEY,
						Constants.SSP_CONFIG_URL_DURING_NEW_NODE_JOIN_DEFAULT_VALUE);
				File sspConfigDir = new File(Constants.SSP_DEPLOY_PREFIX_TEMP);
				if(sspConfigDir.exists()) {
					FileUtil.deleteTree(sspConfigDir);
				}
				if (!sspConfigDir.mkdir()) {
					logger.debug("Unable to create directory " + sspConfigDir.getAbsolutePath());
					// Returns without queuing any trigger.
					return;
				}

				if(!getSspConfigFromMIO(url)) {
					logger.debug("Unable to get SSP config from MIO, So couldn't create file : "+ Constants.SSP_CONFIG_FILE_NAME);
					// getSspConfigFromMIO has already queued the failure trigger, so this only
					// stops.
					return;
				}
				File sspConfigFile = new File(Constants.SSP_DEPLOY_PREFIX_TEMP + Constants.SSP_CONFIG_FILE_NAME);
				relocatedPath = addSspConfigFiletoCurrentPolicyBundle(relocatedPath, sspConfigFile);
				if (relocatedPath == null) {
					// A null path means addSspConfigFiletoCurrentPolicyBundle has already queued
					// the failure trigger.
					return;
				}
				logger.debug("relocatedPath is : "+ relocatedPath);
			}
		}
		catch (Throwable e) {
			// Any other error in the SSP step is only logged, and packaging continues with
			// whatever relocatedPath holds at that point.
			logger.error("Excepiton : " + e);
		}

		ZIP_FILE_PATH=clusteringDeploymentGlobalVars.getZipFilePath();
		clusteringDeploymentGlobalVars.setFilePathName(ZIP_FILE_PATH);
		// By default the archive is packaged into the Lina-visible path. When the rsync property
		// is exactly "true" and this node is HA_ACTIVE or CLUSTER_MASTER, the deployment prefix is
		// used instead.
		String pkgArchivePath=getAppCommunicator().getLinaVisiblePath();

		logger.debug("Rsync based File Transfer Enabled:"+
                NgfwMgrPropUtil.getProperty("replicate_policy_bundle_using_rsync", "false"));

		if(NgfwMgrPropUtil.getProperty("replicate_policy_bundle_using_rsync", "false").equals("true") 
					&& (deploymentInfo.getDeploymentMode()==EnumeratedDeploymentModes.HA_ACTIVE
					|| deploymentInfo.getDeploymentMode()==EnumeratedDeploymentModes.CLUSTER_MASTER)) {
			pkgArchivePath = getAppCommunicator().getDeploymentPrefix();
		}		
		logger.debug("Archive Path Location: "+relocatedPath+"  Full Dst Path Location:"+pkgArchivePath);

		// lina PkgArchive Cmd
		cmdResult=getAppCommunicator().clusterPkgArchive(relocatedPath, pkgArchivePath);
		// An exit value of 0 counts as success; any other value takes one of the two failure
		// branches below.
		if(cmdResult.exitValue==0)
		{
			logger.debug("Cluster Package Archive for standby/slave unit is Successful");
			// The bundle size is written to telemetry only on the active or master node, and only
			// if the archive file exists at the destination.
			File policyBundle = new File(pkgArchivePath + Constants.ARCHIVE_NAME);
			EnumeratedDeploymentModes deployMode = deploymentInfo.getDeploymentMode();
			if (policyBundle.exists() && (deployMode==EnumeratedDeploymentModes.HA_ACTIVE
					|| deployMode==EnumeratedDeploymentModes.CLUSTER_MASTER)) {
				Long fileSize = policyBundle.length();
				long tid= ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars().getStartDeployment().getTransactionId();
				PostDeployUtils.updateTelemetryFile(tid,PostDeployUtils.telemetryType.FILE_SIZE_COPIED_FROM_ACTIVE,fileSize);
			}
			// The trigger payload is the message's own map plus ZIP_STATUS set to SUCCESS and
			// ZIP_PATH set to the un-prefixed zip path.
			HashMap<String,String> dict=new HashMap<String,String>();
			dict.putAll(startDeploymentMessage.convertToMap());
			dict.put(ZIP_STATUS, SUCCESS);
			dict.put(ZIP_PATH, ZIP_FILE_PATH);
			HashMapStringWrapper wrapper=new HashMapStringWrapper(dict);
			ResponseTrigger trigger=new ResponseTrigger(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.CLUSTER_DEPLOYMENT_START_NOTIFICATION),
					HashMapStringWrapper.class,wrapper);
			logger.debug("In cluster prepare state firing trigger "+trigger.getTrigger().getTriggerName());
			StringUtils.serializeStringMap(dict);
			// A nonzero transaction id sets the sync node id to 254. A later doIt then reads 254
			// and skips the heartbeat wait.
			if (startDeploymentMessage.getTransactionId() != 0) {
				deploymentInfo.setSyncInProgressNodeId(254);
			}
			insertResponseTriggerIntoQ(trigger);
		}
		else if(!deploymentInfo.isHaSetupInProgress()) {
			// Outside HA setup, a packaging failure rolls back the app deployment through
			// handleAppFailure.
			logger.error("Cluster Package Archive for standby/slave unit is Failed; Firing App Rollback on Active/Master unit ");
			getAppCommunicator().handleAppFailure("ClusterPkgArchiveFailed:",
					 "Please refer policy_deployment.log file for more details;","CLUSTER_PKG_ARCHIVE_FAILURE");
		}
		else {
			// During HA setup, the peer is reported as failed and the state machine is sent to the
			// release-Lina state with an empty deployment status.
			logger.error("Cluster Package Archive for standby/slave unit is Failed; Going to Cluster-Release-Lina-State");
			ResponseTrigger clusterReleaseLinaTrigger=new ResponseTrigger(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.CLUSTER_RELEASE_LINA_TRIGGER), DeploymentStatus.class, HelperUtils.getEmptyDeploymentStatus());
			sendHaNodeStatusToLinaAndCcmOnSyncFailure(
					HaNodeState.HA_STATE_PEER_FAILED,
					clusterReleaseLinaTrigger,
					DeploymentInfo.getDeploymentInfo().getPeerNodeIdInHaDeployment());
		}
	}
	
	/**
	 * Queues the app-config sync success trigger, carrying the sync-in-progress node id as a
	 * string payload.
	 */
	private void goToSendAppSyncDone(StartDeployment startDeploymentMessage)
	{
		insertResponseTriggerIntoQ(new ResponseTrigger(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.CLUSTER_APP_CONFIG_SYNC_SUCCESS),
				String.class, String.valueOf(DeploymentInfo.getDeploymentInfo().getSyncInProgressNodeId())));
	}
	
	/**
	 * During new node joining case, this method gets the SspConfig
	 * from MIO and writes it to the temporary SSP config file.
	 * @param url
	 */
	private boolean getSspConfigFromMIO(String url){
		// Opens the output file before making the request, so the file is created or truncated
		// even when MIO returns nothing. Returns true only after a non-empty response has been
		// written with its password fields merged by SspPlugin.
		logger.info("Entered getSspConfigFromMIO");
		BufferedWriter output = null;
		File sspConfigFile = new File(Constants.SSP_DEPLOY_PREFIX_TEMP + Constants.SSP_CONFIG_FILE_NAME);
		try {
			logger.debug("SSP config filename is : "+ Constants.SSP_CONFIG_FILE_NAME);
			output = new BufferedWriter(new FileWriter(sspConfigFile));

			// Get request to MIO to get SSPconfig.json
			RestRequest getReq = new RestRequest();
			getReq.setUrn(url);
			SspRestCommunicator.getInstance().handleGetRequest(getReq);

			// If no SSP config came back from MIO, report the failure
			if(null == getReq.getResponse() || getReq.getResponse().isEmpty()){
				logger.debug("Unable to get SSP config from MIO");
				// The failure trigger is queued here, so callers only need to check the false
				// result.
				insertResponseTriggerIntoQ(
				new ResponseTrigger(
				FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.CLUSTER_PKG_UNARCHIVE_FAILURE)));
				output.close();
				return false;
			}
			logger.debug("SSP config got from MIO length is : "+getReq.getResponse().length());
			output.write(SspPlugin.mergePasswordFields(getReq.getResponse()));
			output.close();
			logger.debug("SSP Config file got created successfully with name : "+sspConfigFile.getAbsolutePath() +
					" and its length is : "+ sspConfigFile.length());
			return true;
		}
		catch(Exception e){
			logger.error("Unable to get SSP config from MIO : Exception : " + e);
			insertResponseTriggerIntoQ(
			new ResponseTrigger(
			FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.CLUSTER_PKG_UNARCHIVE_FAILURE)));
		}
		finally {
			// Closes the writer on every path, including when an exception skips the explicit
			// closes above.
			if(output != null) {
				try {
					output.close();
				} catch(Exception e) {
					logger.error("Exception : " + e);
				}
			}
		}
		// Reached only after an exception, so false always follows a queued failure trigger.
		logger.info("Exit getSspConfigFromMIO");
		return false;
	}

	/**
	 * During new node joining case, this method add SspConfig file into
	 * current policy bundle to complete HA formation process.
	 * @param relocatedPath
	 * @param sspConfigFile
	 */
	private String addSspConfigFiletoCurrentPolicyBundle(String relocatedPath, File sspConfigFile){
		// Archives that are not .tgz or .tar.gz come back unchanged, without the SSP file.
		// Otherwise the archive is extracted into the SSP temp directory, which already holds the
		// fetched SSP config file. The directory's files are then repacked into a new archive, so
		// the SSP file ends up in the bundle.
		logger.info("Entered addSspConfigFiletoCurrentPolicyBundle");
		try{
			// Check for tgz files. If its not tgz return
			File tarFile = new File(relocatedPath);
			if(tarFile.getName().endsWith(".tgz") || tarFile.getName().endsWith(".tar.gz")) {
				logger.debug("Its either .tgz or .tar.gz file : "+tarFile.getAbsolutePath());
				logger.debug("SspConfig file is : "+sspConfigFile.getAbsolutePath());
			}
			else {
				logger.info("Exit addSspConfigFiletoCurrentPolicyBundle");
				return relocatedPath;
			}

			//extract the .tgz or .tar.gz file into the temporary SSP directory
			File destination = new File(Constants.SSP_DEPLOY_PREFIX_TEMP);
			// The archive is extracted over the directory that already holds the SSP config file,
			// so the file list gathered next includes it.
			TarUtil.extractTarFile(tarFile, destination);
			logger.debug("Able to extract file " +tarFile.getAbsolutePath()+ " to " + 
					Constants.SSP_DEPLOY_PREFIX_TEMP + " successfully");

			// get the list of files present in the temporary SSP directory
			tarFile = new File(Constants.SSP_DEPLOY_PREFIX_TEMP + Constants.SUCCESS_ARCHIVE_NAME);
			List<File> listOfFiles = new ArrayList<File>();
			// Files are listed before the new tar is written, so the output archive is not among
			// its own inputs.
			FileOperations.getListOfFilesInDirectory(destination, listOfFiles);
			logger.debug("Number of files in the location : " +destination+ " are : "+(listOfFiles).size());

			FileOperations.createTarFile(tarFile,listOfFiles.toArray(new File[0]));
			logger.debug("Tarfile after creating is : "+ tarFile.getAbsolutePath() +
					" and its size is : "+ tarFile.length());

			// Returns the absolute path of the rebuilt archive, which doIt then uses as the source
			// to package.
			return relocatedPath=tarFile.getAbsolutePath();
		}
		catch(Exception e){
			logger.error("Exception : " + e);
			logger.debug("Unable to extarct or create tar file " +relocatedPath+ " to " +
					Constants.SSP_DEPLOY_PREFIX_TEMP + " successfully");
			insertResponseTriggerIntoQ(
			new ResponseTrigger(
			FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.CLUSTER_PKG_UNARCHIVE_FAILURE)));
			// Null tells doIt that a failure trigger has already been queued and it must stop.
			relocatedPath = null;
		}
		logger.info("Exit addSspConfigFiletoCurrentPolicyBundle");
		return relocatedPath;
	}

	/**
	 * Uses the message cached by doIt; if doIt has not run yet, the delegate receives null.
	 */
	public void handleClusterHoldAbortAndTimeouts(String errorMessage) {
		handleClusterHoldAbortAndTimeouts(errorMessage, startDeployment);
    }
	
	/**
	 * Recreates the DEPLOY_PREFIX_TEMP directory fresh, maps each Lina file to its location there,
	 * and has FileOperations rebuild the archive without those files. Returns null if the
	 * directory cannot be created. On any thrown error it returns the input path unchanged, so
	 * packaging goes on with the original archive.
	 */
	private String removeLinaFilesFromArchive(String relocatedPath, List<LinaFileInfo> linaFilesToBeRemoved){
		try{
			File tempDirectory=new File(Constants.DEPLOY_PREFIX_TEMP);
			if(tempDirectory.exists()){
				logger.debug("Deleting the older directory " + tempDirectory.getAbsolutePath());
				FileOperations.removeDirectory(Constants.DEPLOY_PREFIX_TEMP);
			}

			if(!tempDirectory.mkdir())
			{
				logger.debug("Unable to create directory " + tempDirectory.getAbsolutePath());
				return null;
			}
			List<File> filesToBeRemoved = populateFilesToBeRemoved(linaFilesToBeRemoved);
			relocatedPath = FileOperations.removeFilesAndRecreateArchive(relocatedPath, Constants.DEPLOY_PREFIX_TEMP, Constants.ARCHIVE_NAME, filesToBeRemoved);
			logger.debug("RelocatedPath is : "+relocatedPath);
		}
		catch(Throwable e) {
			logger.error("Excepiton : " + e);
		}
		return relocatedPath;
	}

	private List<File> populateFilesToBeRemoved(List<LinaFileInfo> linaFilesToBeRemoved){
		List<File> filesToBeRemoved = new ArrayList<File>();
		for(LinaFileInfo linaFileInfo : linaFilesToBeRemoved) {
			File file = null;
			// Paths containing DEPLOY_PREFIX have that part replaced by DEPLOY_PREFIX_TEMP. Any
			// other path gets DEPLOY_PREFIX_TEMP plus "pkg" in front, so "/x" becomes
			// DEPLOY_PREFIX_TEMP + "pkg/x".
			if(linaFileInfo.getDeployPath().contains(Constants.DEPLOY_PREFIX)) {
				String actualFileName = linaFileInfo.getDeployPath().replace(Constants.DEPLOY_PREFIX, Constants.DEPLOY_PREFIX_TEMP);
				file = new File(actualFileName);
			}
			else {
				file = new File(Constants.DEPLOY_PREFIX_TEMP+"pkg"+linaFileInfo.getDeployPath());
			}
			filesToBeRemoved.add(file);
			logger.debug("Lina file to be removed from archive is : "+file.getAbsolutePath());
		}
		return filesToBeRemoved;
	}
}
