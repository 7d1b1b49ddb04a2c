/*
 * Gathers static helpers for the deployment dispatcher: building outgoing clustering messages and
 * deployment status objects, wrapping statuses in state-machine response triggers, reading and
 * updating dispatcher and HA state through the StateStore singleton, and deleting stale deployment
 * database folders. Onbox detection runs once in the static initializer and sets a sudo prefix and
 * a flag, which callAppScript, getSystemCommandPrefix, isOnBox and the DB cleanup read later.
 * Several helpers read the ClusteringDeploymentGlobalVars and DeploymentInfo singletons. Those
 * that call getStartDeployment().getTransactionId() there need a StartDeployment to have been
 * stored first, because a null one would throw.
 */
package com.cisco.ngfw.configdispatcher.utils;

import com.cisco.ngfw.configdispatcher.data.LinaFileInfo;
import com.cisco.ngfw.configdispatcher.deploymentdb.DeploymentDbHandler;
import com.cisco.ngfw.configdispatcher.enums.ClusterDeploymentTimeoutErrorMessageEnum;
import com.cisco.ngfw.configdispatcher.enums.Constants;
import com.cisco.ngfw.configdispatcher.enums.EnumeratedDeploymentModes;
import com.cisco.ngfw.configdispatcher.enums.EnumeratedDeploymentTypes;
import com.cisco.ngfw.configdispatcher.enums.EnumeratedStates;
import com.cisco.ngfw.configdispatcher.enums.EnumeratedTrigger;
import com.cisco.ngfw.configdispatcher.enums.HaNodeState;
import com.cisco.ngfw.configdispatcher.states.ClusteringDeploymentGlobalVars;
import com.cisco.ngfw.configdispatcher.states.DeploymentInfo;
import com.cisco.ngfw.configdispatcher.store.CdState;
import com.cisco.ngfw.configdispatcher.store.HaState;
import com.cisco.ngfw.configdispatcher.store.StateStore;
import com.cisco.ngfw.configdispatcher.triggers.FsmTriggerSingletonFactory;
import com.cisco.ngfw.configdispatcher.triggers.HashMapStringWrapper;
import com.cisco.ngfw.configdispatcher.triggers.ResponseTrigger;
import com.cisco.ngfw.external.utils.LinuxSystemCommand;
import com.cisco.ngfw.messages.AddressType;
import com.cisco.ngfw.messages.ClusteringMessage;
import com.cisco.ngfw.messages.DeploymentStatus;
import com.cisco.ngfw.messages.JibxXMLUtility;
import com.cisco.ngfw.messages.MessageType;
import com.cisco.ngfw.messages.StartDeployment;
import com.cisco.ngfw.utils.NgfwMgrPropUtil;
import com.cisco.ngfw.utils.Util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Every member is static, so callers use the class directly and never need an instance.
 */
public class HelperUtils {
    static private Logger logger = Logger.getLogger(HelperUtils.class);
    /**
     * Stays empty unless the onbox run file is found at class load, in which case it becomes "sudo
     * ". It is prepended to every command that callAppScript runs.
     */
    private static String SUDO_FOR_ONBOX = "";
    /**
     * Set only by the static initializer. It also decides whether the DB cleanup spares the
     * standby LINA-only database.
     */
    private static boolean isOnBox = false;
    /**
     * One shared command runner, used by callAppScript for every script invocation.
     */
    private static LinuxSystemCommand perlCall = new LinuxSystemCommand();
    /**
     * Separator between the options that getRsyncOptsforFTD joins together.
     */
    private static String SPACE = " ";

    static {
        // Runs once when the class loads, before any static method. The sudo prefix and onbox flag
        // are set only there, so they are fixed for the life of the process.
        isFTDInOnboxMode();
    }

    /**
     * Clears both sets in place, so every holder of these references sees them empty. Passing a
     * null set throws.
     */
    public static void clearClusterSuccessAndFailureNodeSets(
            Set successNodeSet, Set failureNodeSet) {
        successNodeSet.clear();
        failureNodeSet.clear();
    }

    /**
     * Builds the state/node-id payload and frames it under the fixed name
     * "Cluster-Node-State-Event".
     */
    public static MessageType getHaNodeStateEventMessage(HaNodeState nodeState,
            int nodeId) {
        ClusteringMessage clusteringMessage = getClusteringMessage(nodeState,
                nodeId);
        return frameOutgoingMessage("Cluster-Node-State-Event",
                clusteringMessage);
    }

    /**
     * Only "Cd-Interface-Event" and "Cd-Interface-Response" get a JSON template. Any other name is
     * framed with a payload that has no JSON data set. messageName must not be null, because
     * equals is called on it.
     */
    public static MessageType getLinaInterfaceEventOrResponseMessage(
            String messageName) {
        ClusteringMessage clusteringMessage = new ClusteringMessage();
        if (messageName.equals("Cd-Interface-Event")) {
            clusteringMessage
                    .setJsonData("<![CDATA[{ Interface : {OPCODE:x SEC_LEVEL:0 IFC_TYPE:  IFC_ID:  PHY_NAME: "
                            + "IFC_NAME: CP_PORT: V4_ADDR: V6_ADDR: (multiple V6 address is possible) "
                            + "IFC_STATE:}}]]>");
        } else if (messageName.equals("Cd-Interface-Response")) {
            clusteringMessage
                    .setJsonData("<![CDATA[{ Interface : {OPCODE:x SEC_LEVEL:0 IFC_TYPE:  IFC_ID: "
                            + " PHY_NAME: IFC_NAME: CP_PORT: V4_ADDR: V6_ADDR: (multiple V6 address is possible) "
                            + "IFC_STATE:}, Interface : {OPCODE: SEC_LEVEL: IFC_TYPE: IFC_ID: "
                            + "PHY_NAME: IFC_NAME: CP_PORT: V4_ADDR: V6_ADDR: (multiple V6 address is possible) "
                            + "IFC_STATE: }    }]]>");
        }
        return frameOutgoingMessage(messageName, clusteringMessage);
    }
    /**
     * Same addressing as frameOutgoingMessage (from client 0 to client 1), but the content string
     * is used as given, with no marshalling or tag stripping.
     */
    public static MessageType frameOutgoingMessageWithFaultList(String messageName,
		String content) { 
	    MessageType messageType = new MessageType();
            messageType.setName(messageName);
            messageType.setContent(content);

            AddressType toAddr = new AddressType();
            AddressType fromAddr = new AddressType();
            fromAddr.setClientId(0);
            toAddr.setClientId(1);

            messageType.setTo(toAddr);
            messageType.setFrom(fromAddr);

            logger.trace(StringUtils.getPrintableMessage(messageType, "This is what we are trying to send"));
            return messageType;

   }


    /**
     * Marshals the clustering payload to XML with JibxXMLUtility, strips the clustering tags, and
     * stores the result as the message content. The from-address is client 0 and the to-address is
     * client 1, and neither gets a node id.
     */
    public static MessageType frameOutgoingMessage(String messageName,
            ClusteringMessage clusteringMessage) {
        MessageType messageType = new MessageType();
        messageType.setName(messageName);
        messageType.setContent(StringUtils
                .stripClusteringTags(JibxXMLUtility
                        .marshallMessage(clusteringMessage)));
        AddressType toAddr = new AddressType();
        AddressType fromAddr = new AddressType();
        fromAddr.setClientId(0);
        toAddr.setClientId(1);

        messageType.setTo(toAddr);
        messageType.setFrom(fromAddr);

        logger.trace(StringUtils.getPrintableMessage(messageType,
                "This is what we are trying to send"));
        return messageType;
    }
    
    /**
     * Copies the state's status value and the node id into a new payload. All other fields are
     * left unset.
     */
    public static ClusteringMessage getClusteringMessage(HaNodeState nodeState,
			int nodeId) {
		ClusteringMessage clusteringMessage = new ClusteringMessage();
		clusteringMessage.setState(nodeState.getStatusValue());
		clusteringMessage.setNodeId(nodeId);
		logger.debug(StringUtils.getPrintableClusteringMessage(
				clusteringMessage, "This is what is formed"));
		return clusteringMessage;
	}
    /**
     * Uses client id 1, the same client id that outgoing frames address. The node id is read from
     * the global vars at call time, so it reflects the current master.
     */
    public static AddressType getMastersAddress() {
	AddressType addressType = new AddressType();
        addressType.setClientId(1);
        addressType.setNodeId(ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars().getMasterNodeId());
        return addressType;
    }

    /**
     * Neutral baseline with empty strings, UNKNOWN status, and zero transaction id and timestamp.
     * The failure-trigger helper starts from it and overwrites only the fields it needs.
     */
    public static DeploymentStatus getEmptyDeploymentStatus() {
        DeploymentStatus emptyStatus = new DeploymentStatus();
        emptyStatus.setLinaOutput("");
        emptyStatus.setLog("");
        emptyStatus.setStatus(DeploymentStatus.Status.UNKNOWN);
        emptyStatus.setTransactionId(0);
        emptyStatus.setTimestamp(0);
        return emptyStatus;
    }

    /**
     * Gets checksum of linaInterfaceChanges if present
     * 
     * @return
     */
    public static String getLinaInterfaceChangesChecksum() {
        // Any exception, including one from a null result of the load call, yields null. Callers
        // therefore must treat null as "no checksum available".
        try {
            return StateStore.getStateStoreInstance()
                    .loadLinaInterfaceJsonChanges()
                    .getLinaInterfaceChangesChecksum();
        } catch (Exception e) {
            // It is fine to have exception if linaInterfaceChanges is not
            // present
            return null;
        }
    }

    /**
     * Gets Json content if linaInterfaceChanges is present
     * 
     * @return
     */
    public static String getLinaInterfaceChangesJsonContent() {
        // Follows the same null-on-any-exception rule as the checksum getter above.
        try {
            return StateStore.getStateStoreInstance()
                    .loadLinaInterfaceJsonChanges().getLinaInterfaceJsonData();
        } catch (Exception e) {
            // It is fine to have exception if linaInterfaceChanges is not
            // present
            return null;
        }
    }

	/*
	 * Delete the Previous/Old DeploymentDbs (Deployment.db files) if any are
	 * present in the Node
	 */
    public static boolean cleanUpPolicyDeploymentDBOnSlaves(String dbName,
            String dbPath) {
        // Returns true once every stale folder is removed. It returns false on any exception, and
        // folders deleted before the failure stay deleted. Example: dbPath "/d", dbName "x.db",
        // latest id 7, found files "/d/5/x.db" and "/d/7/x.db": only folder "/d/5" is removed.
        try {
            ClusteringDeploymentGlobalVars clusteringDeploymentGlobalVars = ClusteringDeploymentGlobalVars
                    .getClusteringDeploymentGlobalVars();
            String deploymentType = clusteringDeploymentGlobalVars
                    .getDeploymentType();
            List<String> fileList = FileOperations.findFile(dbName, dbPath);
            logger.trace("Deployment Database files found in following directories: "
                    + fileList);
            /*
             * On onbox, the DB of a LINA-only deployment that finalized
             * successfully on standby is removed from the fileList, so that it
             * does not get deleted.
             */
            if (isOnBox
                    && EnumeratedDeploymentTypes.valueOf(deploymentType) == EnumeratedDeploymentTypes.LINA_ONLY_DEPLOYMENT
                    && clusteringDeploymentGlobalVars
                            .isClusterAppFinalizeSuccessOnStandby()) {
                String dbFile = dbPath
                        + "/"
                        + ClusteringDeploymentGlobalVars
                                .getClusteringDeploymentGlobalVars()
                                .getSlaveTransactionId() + "/" + dbName;
                logger.debug("in cleanUpPolicyDeploymentDBOnSlaves dbPath:"
                        + dbFile);
                // List.remove matches by equals. The spared file is excluded only if findFile
                // returned it spelled exactly as dbPath + "/" + id + "/" + dbName.
                fileList.remove(dbFile);
            }
            // Keep latest policy deployment folder and remove other folders
            String latestTransactionId = FileOperations
                    .findTransactionIdFromPolicyBundleTar(Constants.DEPLOY_PREFIX
                            + Constants.SUCCESS_ARCHIVE_NAME);
            String latestDbFile = dbPath + "/" + latestTransactionId + "/"
                    + dbName;
            logger.debug("in cleanUpPolicyDeploymentDBOnSlaves, latest deployment db is:"
                    + latestDbFile);
            fileList.remove(latestDbFile);
            logger.debug("Deployment Database fileList after removing latest db file from the list: "
                    + fileList);
            for (String fullRelocatedFilePath : fileList) {
                // Deletes the whole transaction folder that holds each remaining database file,
                // not just the file.
                FileOperations
                        .removeParentDirectoryContainingThisFile(fullRelocatedFilePath);
            }
            return true;

        } catch (FileNotFoundException e) {
            logger.error(
                    "cleanUpPolicyDeploymentDBOnSlaves: File not Found Exception:",
                    e);
        } catch (Exception e) {
            logger.error(
                    "cleanUpPolicyDeploymentDBOnSlaves:Exception:", e);
        }
        return false;
    }
    
    public static ResponseTrigger getGotoCleanStateTrigger() {
        // A fresh status with no fields set, unlike the UNKNOWN/zero baseline from
        // getEmptyDeploymentStatus.
        DeploymentStatus emptyStatus = new DeploymentStatus();
        ResponseTrigger gotoCleanStateTrigger = new ResponseTrigger(
                FsmTriggerSingletonFactory
                        .getTrigger(EnumeratedTrigger.GOTO_CLEAN_STATE),
                DeploymentStatus.class, emptyStatus);
        return gotoCleanStateTrigger;
    }
    
    public static ResponseTrigger gotoClusterDeploymentEndNotificationState(
            DeploymentStatus deploymentStatus) {
        // Copies the status map into a new HashMap, so the trigger carries a snapshot that later
        // changes to the status will not alter.
        HashMap<String, String> hashMap = new HashMap<String, String>();
        hashMap.putAll(deploymentStatus.convertToMap());
        HashMapStringWrapper wrapper = new HashMapStringWrapper(hashMap);
        return new ResponseTrigger(
                FsmTriggerSingletonFactory
                        .getTrigger(EnumeratedTrigger.CLUSTER_DEPLOYMENT_END_NOTIFICATION),
                HashMapStringWrapper.class, wrapper);
    }
    
    /**
     * Always produces a FAILURE status for the
     * CLUSTER_ACTIVE_GOTO_DEPLOYMENT_END_NOTIFICATION_STATE trigger. The error text passed in
     * becomes the status log, possibly extended as below.
     */
    public static ResponseTrigger gotoEndDeploymentNotificationStateOnLinaHoldFailures(
            String errorResponseMessage) {
        logger.error("Skipping Deployment or NewNode join process on HoldTimout, HoldAbort or AppSyncTimeout failures."
                + "Inserting gotoEndDeploymentEndNotification Trigger");
        DeploymentStatus failureDeploymentStatus = getEmptyDeploymentStatus();
        failureDeploymentStatus.setStatus(DeploymentStatus.Status.FAILURE);

        // During HA setup the transaction id stays 0 and no re-initiate hint is added. Otherwise
        // the id comes from the current StartDeployment.
        if (!(DeploymentInfo.getDeploymentInfo().isHaSetupInProgress())) {
            failureDeploymentStatus
                    .setTransactionId(ClusteringDeploymentGlobalVars
                            .getClusteringDeploymentGlobalVars()
                            .getStartDeployment().getTransactionId());
            errorResponseMessage += ";\n Current Deployment is Skipped/Incomplete. Please Re-Initiate Deployment.";
        }
        failureDeploymentStatus.setLog(errorResponseMessage);

        // Only hold-request timeout or hold-request abort texts mark the status
        // "mandatory_redeployment". Any other message leaves the error string unset.
        if (errorResponseMessage.contains(ClusterDeploymentTimeoutErrorMessageEnum.CLUSTER_HOLD_REQUEST_TIMEOUT
                .getErrorMessage())
                || errorResponseMessage
                        .contains(ClusterDeploymentTimeoutErrorMessageEnum.CLUSTER_HOLD_REQUEST_ABORT
                                .getErrorMessage())) {
            failureDeploymentStatus
                    .setErrorString("mandatory_redeployment");
        }
        // Converts the status to a string map so it can travel inside a HashMapStringWrapper
        // payload.
        HashMap<String, String> stringHashMap = new HashMap<String, String>();
        stringHashMap.putAll(failureDeploymentStatus.convertToMap());
        return new ResponseTrigger(
                FsmTriggerSingletonFactory
                        .getTrigger(EnumeratedTrigger.CLUSTER_ACTIVE_GOTO_DEPLOYMENT_END_NOTIFICATION_STATE),
                HashMapStringWrapper.class, new HashMapStringWrapper(
                        stringHashMap));
    }

    /** 
     * Checks if current CD state is in Init-State
     * @return
     */
    public static boolean checkIfCdIsInInitState() {
        // A missing stored state counts as not initial.
        CdState cdState = StateStore.getStateStoreInstance().loadCdState();
        if (cdState != null) {
            EnumeratedStates state = cdState.getCdstate();
            // Any one of the three init states qualifies, so plain, active and cluster-master init
            // are treated alike.
            return (state == EnumeratedStates.INIT || state == EnumeratedStates.ACTIVE_INIT_STATE || state == EnumeratedStates.CLUSTER_MASTER_INIT_STATE);
        }
        return false;
    }
    
    /** 
     * Returns long: TimeStamp of the current Time
     * @return
     */
    public static long getCurrentTimeForTimeStamp() {
        Date date = new Date();
        // Milliseconds since the epoch, the same value System.currentTimeMillis would give.
        long timeStamp = date.getTime();
        logger.trace("Getting TimeStamp:" + timeStamp);
        return timeStamp;
    }
    
    
    /**
     * An utility function to get the int value of a string, or -1 if it can't be parsed.
     * @param stringValue
     * @return
     */
    public static int getIntValueFromString(String stringValue) {
        // Example: "42" gives 42, while "4x" or null gives -1. Null also raises
        // NumberFormatException in parseInt. A literal "-1" gives the same -1, so callers cannot
        // tell it apart from a parse failure.
        try {
            return Integer.parseInt(stringValue);
        } catch (NumberFormatException e) {
            logger.error("Couldn't get int value from the String:" + stringValue
                    + " Exception:", e);
        }
        return -1;
    }
    
    /**
     * Looks up the master node's name by the passed node id and stores it
     * in the cluster info variables of DeploymentInfo.
     * @param clusterMasterNodeId
     */
    public static void setClusterMasterNodeId(Integer clusterMasterNodeId) {
        // A null id changes nothing. Otherwise the name is looked up by the id's decimal string,
        // for example 3 becomes "3", and stored under the key that getClusterMasterNodeId reads.
        if (clusterMasterNodeId != null) {    
            logger.debug("setting master node id in the request from master");
            DeploymentInfo deploymentInfo = DeploymentInfo.getDeploymentInfo();
            String masterNodeName = deploymentInfo.getClusteringMapNodeIdToNodeName().get(clusterMasterNodeId.toString());
            deploymentInfo.getClusterShowClusterInfoVariables().put("Cluster Masters Node Name", masterNodeName);
        }        
    }

    /**
     * Reverses setClusterMasterNodeId: it reads the stored master name and maps it back to a node
     * id. The id is returned as a string, not a number.
     */
    public static String getClusterMasterNodeId() {
        DeploymentInfo deploymentInfo = DeploymentInfo.getDeploymentInfo();
        String masterNodeName = deploymentInfo.getClusterShowClusterInfoVariables().get("Cluster Masters Node Name");
        String masterNodeIdAsString = deploymentInfo.getClusteringMapNodeNameToNodeId().get(masterNodeName);
        return masterNodeIdAsString;
    }
    
    
    
    /**
     * Stamps the status with the current time and the transaction id of the StartDeployment in the
     * global vars. The LINA output is always empty.
     */
    public static DeploymentStatus getDeploymentStatusForUM(String logs, DeploymentStatus.Status status)
    {
        DeploymentStatus deploymentStatus = new DeploymentStatus();
        deploymentStatus.setLinaOutput("");
        deploymentStatus.setLog(logs);
        deploymentStatus.setStatus(status);
        deploymentStatus
                .setTransactionId(ClusteringDeploymentGlobalVars
                        .getClusteringDeploymentGlobalVars()
                        .getStartDeployment().getTransactionId());
        deploymentStatus.setTimestamp(new Date().getTime());
        return deploymentStatus;
    }

    // This method checks the existence of the onbox run file. In case the
    // file exists, this is in onbox mode
    private static void isFTDInOnboxMode() {
        File file = new File(Constants.ONBOX_RUN_FILE_PATH);
        // Only a regular file counts. A directory at the same path leaves onbox mode off.
        if (file.exists() && !file.isDirectory()) {
            logger.info("FTD is in onbox mode");
            SUDO_FOR_ONBOX = "sudo ";
            isOnBox = true;
        }
    }
    
    public static String getSystemCommandPrefix() {
        // The trailing space in "sudo " lets callers concatenate the command directly. Off-box
        // this is an empty string, so commands run unchanged.
        return SUDO_FOR_ONBOX;
    }
    
    /**
     * Load, modify and save the stored HA state. When no state is stored, nothing is saved and
     * only an error is logged.
     */
    public static void updateHaState(HaState.HA_BOOTSTRAP_STATE bootstrapState) {
        logger.debug("Updating BootstrapState as: " + bootstrapState.toString());
        StateStore stateStore = StateStore.getStateStoreInstance();
        HaState haState = stateStore.loadHaState();
        if (haState != null) {
            haState.setHaBootstrapState(bootstrapState);
            if (bootstrapState.toString() == HaState.HA_BOOTSTRAP_STATE.STANDALONE
                    .toString()) {
                logger.trace("Setting pair name as: NGFW_STANDALONE");
                // Standalone nodes get this fixed pair name along with the bootstrap state, in the
                // same save.
                haState.setPairName("NGFW_STANDALONE");
            }
            stateStore.saveHaState(haState);
        } else {
            logger.error("HA STATE is null. Not able to update HA STATE");
        }
    }
    
    /**
     * True only for PAIRING, PAIRED or UNPAIRING. A missing state or any other value, such as
     * STANDALONE, gives false.
     */
    public static boolean isHADeviceBootStrapStateSet() {
        HaState haState = StateStore.getStateStoreInstance().loadHaState();
        if (haState != null
                && (haState.getHaBootstrapState() == HaState.HA_BOOTSTRAP_STATE.PAIRING
                        || haState.getHaBootstrapState() == HaState.HA_BOOTSTRAP_STATE.PAIRED || haState
                        .getHaBootstrapState() == HaState.HA_BOOTSTRAP_STATE.UNPAIRING)) {
            return true;
        }
        return false;
    }

    /**
     * True only when a stored state exists and it is STANDALONE.
     */
    public static boolean isStandaloneDeviceBootStrapStateSet() {
        HaState haState = StateStore.getStateStoreInstance().loadHaState();
        if (haState != null
                && haState.getHaBootstrapState() == HaState.HA_BOOTSTRAP_STATE.STANDALONE) {
            return true;
        }
        return false;
    }
    
    public static LinuxSystemCommand.CommandResult callAppScript(String command) {
        // Example: command "x.pl" runs as "sudo x.pl" onbox and as "x.pl" otherwise.
        LinuxSystemCommand.CommandResult commandResult = perlCall.systemCmd(getSystemCommandPrefix() + command);
        return commandResult;
    }
    
    /**
     * Reads the deployment type from the deployment database of the given StartDeployment. It
     * falls back to NORMAL_DEPLOYMENT when the connection fails, the value matches no enum name,
     * or anything else is thrown.
     */
    public static EnumeratedDeploymentTypes getDeploymentType(StartDeployment startDeployment){
    	String dbName = Util.relocate(StringUtils.getDeploymentDbPath(startDeployment));

		DeploymentDbHandler ddb = new DeploymentDbHandler();

		EnumeratedDeploymentTypes deployType = EnumeratedDeploymentTypes.NORMAL_DEPLOYMENT;		 
		try {
			// Turns a failed connect into an SQLException, so it follows the same logging path and
			// the default type is kept.
			if (!ddb.connect(dbName))
				throw new SQLException();
			// After sanitizing, the stored text must equal an enum constant name exactly, or
			// valueOf throws and the default stands.
			deployType = EnumeratedDeploymentTypes.valueOf
					(StringUtils.sanitize
							(ddb.getDeploymentTypeFromMultiDeviceDeployTable()));
		} catch (SQLException se) {
			logger.error("SQLException : " + se);
		} catch (Throwable te) {
			logger.error("Exception : " + te);
		} finally {
			// Disconnect runs on every path, including after a failed connect.
			ddb.disconnect();
		}
		return deployType;

    }
    
    /**
     * Only PAIRING moves to PAIRED. Any other state, or no stored state, is left alone and nothing
     * is saved.
     */
    public static void updateHaStateToPairedState() {
        StateStore stateStore = StateStore.getStateStoreInstance();
        HaState haState = stateStore.loadHaState();
        if (null != haState
                && haState.getHaBootstrapState() == HaState.HA_BOOTSTRAP_STATE.PAIRING) {
            haState.setHaBootstrapState(HaState.HA_BOOTSTRAP_STATE.PAIRED);
            stateStore.saveHaState(haState);
            logger.debug("Updated bootstrap state to PAIRED as node as one of the "
                    + "Node received the Standby Event OR "
                    + "Show failover has Active-StandbyReady State");
        }
    }
    
    /**
     * Both the stored state and the new LINA state must be non-null; otherwise nothing is written.
     */
    public static void updateLinaFsmStateInHAStateFile(HaNodeState haNodeStatus) {
        StateStore stateStore = StateStore.getStateStoreInstance();
        HaState haState = stateStore.loadHaState();
        if (null != haState && null != haNodeStatus) {
            haState.setLinaFsmState(haNodeStatus);
            stateStore.saveHaState(haState);
            logger.debug("Updated LinaFsmState to " + haNodeStatus.toString());
        }
    }


    /**
     * Unlike the hold-failure trigger helper, this takes the transaction id from the
     * StartDeployment passed in. It always sets "mandatory_redeployment", and it stamps the
     * current time.
     */
    public static DeploymentStatus getClusterHoldFailureDeploymentStatus(
            StartDeployment startDeployment, String errorMsg) {
        DeploymentStatus deploymentStatus = new DeploymentStatus();
        deploymentStatus.setStatus(DeploymentStatus.Status.FAILURE);
        deploymentStatus.setLog(errorMsg);
        deploymentStatus.setTimestamp(System.currentTimeMillis());
        deploymentStatus.setTransactionId(startDeployment.getTransactionId());
        deploymentStatus
                .setErrorString("mandatory_redeployment");
        return deploymentStatus;


    }


    /** 
     *   A function to get the error message from the property file for the specified error code 
     *   @param  errorCode the error code to look up
     *   @return the error message, or a generic message with the error code if no value is found in the property file
     */
    
    public static String getErrorMsgFromdeverrorProperty(String errorCode){
    	// Starts as the empty string, so a missing property file or a failed load returns "".
    	String errorMsg = "";
    	Properties config = new Properties();
    	File propertiesFile = new File(Constants.DEV_ERROR_PROPERTY_FILE);
    	if (propertiesFile.exists())
    	{
    	    try {
    	    		logger.info(String.format("Loading Property File from %s",Constants.DEV_ERROR_PROPERTY_FILE));
    	    		config.load(new FileReader(propertiesFile));
    	    		
    	    		errorMsg = config.getProperty(errorCode);
    	    		
    	    		// An unknown code gives a generic text. Example: code "E12" gives "app sync
    	    		// failure  with error code E12".
    	    		if (null == errorMsg)
    	    			errorMsg = "app sync failure  with error code " + errorCode;
    	    		
    	    		// Cuts out the text from the first "{" to the first "}" after it. Example:
    	    		// "Sync failed {0} on node" becomes "Sync failed  on node".
    	    		if (null != errorMsg && errorMsg.contains("{") && errorMsg.contains("}") )
    	    			errorMsg = errorMsg.substring(0, errorMsg.indexOf('{')) + errorMsg.substring((errorMsg.indexOf('}') + 1));
    	    		
    	    		logger.info(String.format("Loaded Value is : %s  from property file for the error_code  %s",errorMsg,errorCode));
    	    		
    	    	}
    	    	catch (IOException e) {
    	    		logger.warn(String.format("Failed to load Property File from %s: %s",Constants.DEV_ERROR_PROPERTY_FILE, e.getLocalizedMessage()));
    	    	}
    	}	
    	return errorMsg;
    }
    
    /**
     * Returns a boolean value indicating whether the deployment can send linaFile clis to lina.
     * Criteria used is that if the current node is HA Active and the deployment is a Normal,
     * LINA-only or SSP FTD HA deployment then there would be linaFile Clis to be sent.
     * Otherwise there are no linaFile clis
     * @return 
     */
    
    public static boolean isMD5SumRequiredForLinaFiles() {
        
        
        // True only when the mode is HA_ACTIVE and the type string equals the name of a Normal,
        // LINA-only or SSP HA deployment. The type is held as a string and compared against enum
        // names.
        boolean canSendLinaFileClisToLina = false;
        if (null != DeploymentInfo.getDeploymentInfo().getDeploymentMode()
                && DeploymentInfo.getDeploymentInfo().getDeploymentMode() == EnumeratedDeploymentModes.HA_ACTIVE 
                && null != DeploymentInfo.getDeploymentInfo().getDeploymentType()
                && (DeploymentInfo.getDeploymentInfo().getDeploymentType().equals(EnumeratedDeploymentTypes.NORMAL_DEPLOYMENT.name()) 
                        || DeploymentInfo.getDeploymentInfo().getDeploymentType().equals(EnumeratedDeploymentTypes.LINA_ONLY_DEPLOYMENT.name())
                        || DeploymentInfo.getDeploymentInfo().getDeploymentType().equals(EnumeratedDeploymentTypes.SSP_FTD_HA_DEPLOY.name()))  ) {
            canSendLinaFileClisToLina = true;
        }
        return canSendLinaFileClisToLina;
    }
    
    /**
     * Reads the LINA file rows from the current deployment's database and keeps only those whose
     * name ends in "pkg". Rows with a null name are skipped. An exception while reading gives the
     * rows collected so far, often none.
     */
    public static List<LinaFileInfo> getLinaFilesFromLinaFileDeployment() {
        List<LinaFileInfo> tempLinaFileInfoList = new ArrayList<LinaFileInfo>();
        DeploymentDbHandler ddb = new DeploymentDbHandler();
        String dbName = Util.relocate(StringUtils
            .getDeploymentDbPath(ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars().getStartDeployment()));
        ddb.connect(dbName);
        try {
            for (LinaFileInfo linaFileInfo : ddb.getLinaFileInfo()) {
                if (null != linaFileInfo.getName() && linaFileInfo.getName().endsWith("pkg")) {
                    tempLinaFileInfoList.add(linaFileInfo);
                }
            }
        } catch (Exception ex) {
            logger.error("Exception while fetching rows from LINA_FILE_DEPLOYMENT table : " + ex);
        } finally {
            // Disconnect always runs, whether or not reading failed.
            ddb.disconnect();
        }
        logger.debug("There are " + tempLinaFileInfoList.size() + " lina files");
        return tempLinaFileInfoList;

    }

    /**
     * Both timeouts default to "15" when the properties are absent. Example result: "-av
     * --contimeout=15 --timeout=15".
     */
    public static String getRsyncOptsforFTD() {
        String rSyncConnTimeout = NgfwMgrPropUtil.getProperty("rsync_connection_timeout", "15");
        String rSyncIdLeTimeout = NgfwMgrPropUtil.getProperty("rsync_idle_timeout", "15");
        StringBuffer rsyncOptsforFTD = new StringBuffer("-av").append(SPACE)
                .append("--contimeout=").append(rSyncConnTimeout).append(SPACE)
                .append("--timeout=").append(rSyncIdLeTimeout);
        return rsyncOptsforFTD.toString();
    }

    public static String frameCclTapNLPIP(String cclip) {
        String[] cclipparts = cclip.split("\\.");
        logger.debug("Framed CCL IP:" + "169.253." + cclipparts[2] + "." + cclipparts[3]);
        return "169.253." + cclipparts[2] + "." + cclipparts[3];
    }
    /**
     * Checks whether enforce compliance mode is enabled or not
     * 
     * @return true, if enforce compliance mode is enabled in FTDs otherwise false
     */
    public static boolean isComplianceModeEnabled() {
        // Only the presence of the relocated marker file matters. Its contents are never read.
        File rebootFile = new File(Util.relocate("/var/tmp/.deploy_reboot"));
        return rebootFile.exists();
    }

    public static boolean isOnBox() {
        // Reflects the onbox check made once at class load, so it never changes afterwards.
        return isOnBox;
    }
}
