/*
 * Static helpers for the config dispatcher that build outgoing messages, deployment statuses and
 * FSM triggers, read and update HA state through the StateStore singleton, query deployment
 * databases and assemble node details as JSON. Outgoing messages are marshalled from
 * ClusteringMessage payloads and always addressed from client id 0 to client id 1. Three pieces of
 * static state are shared: the onbox flag with its sudo prefix, the deployment-mode-to-init-state
 * map, and an atomic message counter. The static initializer fills the first two when the class
 * loads, so later calls to isOnBox, getSystemCommandPrefix and callAppScript all see the values
 * fixed at that moment.
 */
package com.cisco.ngfw.configdispatcher.utils;

import com.cisco.ngfw.cd.database.NodeDetailsDBHandler;
import com.cisco.ngfw.cd.utility.DeploymentContext;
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
import com.cisco.ngfw.messages.CDInitializationStatus;
import com.cisco.ngfw.messages.ClusterNodeInfo;
import com.cisco.ngfw.messages.ClusteringMessage;
import com.cisco.ngfw.messages.DeploymentStatus;
import com.cisco.ngfw.messages.JibxXMLUtility;
import com.cisco.ngfw.messages.MessageType;
import com.cisco.ngfw.messages.StartDeployment;
import com.cisco.ngfw.utils.GetDBData;
import com.cisco.ngfw.utils.NgfwMgrPropUtil;
import com.cisco.ngfw.utils.Util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

public class HelperUtils {

	private static Logger logger = Logger.getLogger(HelperUtils.class);
	/**
	 * Empty unless the onbox run file existed at class load, in which case it is "sudo " with a
	 * trailing space so it can be put straight in front of a command string.
	 */
	private static String SUDO_FOR_ONBOX= "";
	/**
	 * Set together with SUDO_FOR_ONBOX by isFTDInOnboxMode and never changed afterwards.
	 */
	private static boolean isOnBox=false;
	/**
	 * One shared command runner, used by callAppScript for every script call.
	 */
	private static LinuxSystemCommand perlCall= new LinuxSystemCommand();
	/**
	 * Separator placed between the rsync option tokens in getRsyncOptsforFTD.
	 */
	private static String SPACE = " ";
	
	/**
	 * Filled once by initHaStateToInitMap with five entries; a mode that has no entry maps to
	 * null.
	 */
	private static Map<EnumeratedDeploymentModes, CDInitializationStatus.CD_INITIALIZATION_STATE> haStateToInitMap = new HashMap<EnumeratedDeploymentModes, CDInitializationStatus.CD_INITIALIZATION_STATE>();
	/**
	 * AtomicInteger is created to have synchronized thread safe add operation for integers
	 **/
	private static AtomicInteger nextMessageId = new AtomicInteger(0);
	
	//setup the single CDState to CDInit string mappings
	static{
		// The onbox check runs only here, so a run file created after class load is never noticed.
		isFTDInOnboxMode();
		initHaStateToInitMap();
	}
	
	private static void initHaStateToInitMap(){
		haStateToInitMap.put(EnumeratedDeploymentModes.SINGLE_DEVICE_MODE, CDInitializationStatus.CD_INITIALIZATION_STATE.INIT);
		haStateToInitMap.put(EnumeratedDeploymentModes.HA_ACTIVE, CDInitializationStatus.CD_INITIALIZATION_STATE.ACTIVE_INIT_STATE);
		haStateToInitMap.put(EnumeratedDeploymentModes.HA_STANDBY, CDInitializationStatus.CD_INITIALIZATION_STATE.STANDBY_INIT_STATE);
		haStateToInitMap.put(EnumeratedDeploymentModes.CLUSTER_MASTER, CDInitializationStatus.CD_INITIALIZATION_STATE.CLUSTER_MASTER_INIT_STATE);
		haStateToInitMap.put(EnumeratedDeploymentModes.CLUSTER_SLAVE, CDInitializationStatus.CD_INITIALIZATION_STATE.CLUSTER_SLAVE_INIT_STATE);
	}
	
	/**
	 * Returns null for a null mode or for any mode other than the five put in by
	 * initHaStateToInitMap.
	 */
	public static CDInitializationStatus.CD_INITIALIZATION_STATE getCdInitializationState(EnumeratedDeploymentModes deploymentMode){
		return haStateToInitMap.get(deploymentMode);
	}
	
	/**
	 * Clears the caller's sets in place rather than replacing them, so every other holder of the
	 * same set objects also sees them empty.
	 */
	public static void clearClusterSuccessAndFailureNodeSets(Set successNodeSet, Set failureNodeSet){
        successNodeSet.clear();
        failureNodeSet.clear();
	}
	
	/**
	 * The node state is carried as its status value together with the node id, and the message is
	 * framed under the fixed name "Cluster-Node-State-Event".
	 */
	public static MessageType getHaNodeStateEventMessage(HaNodeState nodeState, int nodeId) {
		ClusteringMessage clusteringMessage = getClusteringMessage(nodeState, nodeId);
		return frameOutgoingMessage("Cluster-Node-State-Event", clusteringMessage);
	}
	
	/**
	 * messageName must be non-null because equals is called on it; a name other than the two
	 * checked is still framed, with no JSON data set.
	 */
	public static MessageType getLinaInterfaceEventOrResponseMessage(String messageName) {
		ClusteringMessage clusteringMessage = new ClusteringMessage();
		if (messageName.equals("Cd-Interface-Event")){
			// The event template holds one Interface entry, while the response template at the
			// next branch holds two.
			clusteringMessage.setJsonData("<![CDATA[{ Interface : {OPCODE:x SEC_LEVEL:0 IFC_TYPE:  IFC_ID:  PHY_NAME: IFC_NAME: CP_PORT: V4_ADDR: V6_ADDR: (multiple V6 address is possible) IFC_STATE:}}]]>");
		} else if(messageName.equals("Cd-Interface-Response")){
			clusteringMessage.setJsonData("<![CDATA[{ Interface : {OPCODE:x SEC_LEVEL:0 IFC_TYPE:  IFC_ID:  PHY_NAME: IFC_NAME: CP_PORT: V4_ADDR: V6_ADDR: (multiple V6 address is possible) IFC_STATE:}, Interface : {OPCODE: SEC_LEVEL: IFC_TYPE: IFC_ID: PHY_NAME: IFC_NAME: CP_PORT: V4_ADDR: V6_ADDR: (multiple V6 address is possible) IFC_STATE: }    }]]>");
		}
		return frameOutgoingMessage(messageName, clusteringMessage);
	}
	
	/**
	 * Same addressing as frameOutgoingMessage, but the content string is used as given instead of
	 * being marshalled from a ClusteringMessage.
	 */
	public static MessageType frameOutgoingMessageWithFaultList(String messageName, String content) {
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
	 * The content is the JiBX XML of the payload with its clustering wrapper tags removed; no node
	 * id is set on either address, unlike getMastersAddress.
	 */
	public static MessageType frameOutgoingMessage(String messageName, ClusteringMessage clusteringMessage) {
		MessageType messageType = new MessageType();
		
		messageType.setName(messageName);
		messageType.setContent(StringUtils.stripClusteringTags(JibxXMLUtility.marshallMessage(clusteringMessage)));
		AddressType toAddr = new AddressType();
		AddressType fromAddr = new AddressType();
		fromAddr.setClientId(0);
		toAddr.setClientId(1);
		
		messageType.setTo(toAddr);
		messageType.setFrom(fromAddr);
		
		logger.trace(StringUtils.getPrintableMessage(messageType, "This is what we are trying to send"));
		return messageType;
	}
	
	public static ClusteringMessage getClusteringMessage (HaNodeState nodeState, int nodeId) {
		ClusteringMessage clusteringMessage = new ClusteringMessage();
		// The message stores the numeric status value of the node state, not the enum constant
		// itself.
		clusteringMessage.setState(nodeState.getStatusValue());
		clusteringMessage.setNodeId(nodeId);
		logger.debug(StringUtils.getPrintableClusteringMessage(clusteringMessage, "This is what is formed"));
		return clusteringMessage;
	}
	
	/**
	 * Uses client id 1, the same client that frameOutgoingMessage writes to, and adds the master
	 * node id from the global cluster variables so the address names that one node.
	 */
	public static AddressType getMastersAddress(){
		AddressType addressType = new AddressType();
		addressType.setClientId(1);
		addressType.setNodeId(ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars().getMasterNodeId());
		return addressType;
	}
	
	/**
	 * Strings are empty rather than null, the status is UNKNOWN and the transaction id and
	 * timestamp are 0; callers such as gotoEndDeploymentNotificationStateOnLinaHoldFailures
	 * overwrite only the fields they need.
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
	 * Any exception, including one raised while loading the stored interface changes, yields null,
	 * so callers must treat null as "no checksum available".
	 */
	public static String getLinaInterfaceChangesChecksum() {
		String linaInterfaceChangesMd5CheckSum = null;
		try {
			linaInterfaceChangesMd5CheckSum = StateStore.getStateStoreInstance().loadLinaInterfaceJsonChanges().getLinaInterfaceChangesChecksum();
		} catch (Exception e) {
			// Send null
		}
		return linaInterfaceChangesMd5CheckSum;
	}
	
	/**
	 * As with the checksum, any failure while loading returns null instead of throwing.
	 */
	public static String getLinaInterfaceChangesJsonContent() {
		String linaInterfaceChangesJsonData = null;
		try {
			linaInterfaceChangesJsonData = StateStore.getStateStoreInstance().loadLinaInterfaceJsonChanges().getLinaInterfaceJsonData();
		} catch (Exception e) {
			// Send null
		}
		return linaInterfaceChangesJsonData;
	}
	
	/**
	 * This method cleans up policy deployment Db on slaves, except for the Db for the current-policy-bundle found on slaves
	 * and also the db of the last Successful LINA_ONLY_DEPLOYMENT on the OnBox
	 */
	public static boolean cleanUpPolicyDeploymentDBOnSlaves(DeploymentContext deploymentContext,String dbName, String dbPath){
	// Returns true only for a non-null context with no exception; on an exception it returns
	// false, and directories removed before the failure stay removed.
	try{	
		if (null != deploymentContext) {
			EnumeratedDeploymentTypes deploymentType = deploymentContext.getDeploymentType();
			// Entries are later matched to the retained paths by exact string equality, so a path
			// kept from deletion has to be spelled exactly as the list spells it.
			List<String> fileList = FileOperations.findFile(dbName, dbPath);
			logger.debug("Deployment Database files found in following directories: " + fileList);
			// Location of the last successful policy bundle archive, whose embedded transaction id
			// names the database to keep.
			Path currentPolicyBundle = Paths.get(Constants.DEPLOY_PREFIX,Constants.SUCCESS_ARCHIVE_NAME).toAbsolutePath();

			//On the Onbox, the db of a successful LINA_ONLY_DEPLOYMENT is kept and not deleted.
				if(isOnBox() && deploymentType == EnumeratedDeploymentTypes.LINA_ONLY_DEPLOYMENT && DeploymentStatus.Status.SUCCESS.toString().equals(deploymentContext.getDeploymentStatus())) {
					// For transaction id 42 the kept path is DEPLOY_PREFIX followed by "db/42/"
					// and DB_NAME.
					String latestDbTransactionId = String.valueOf(deploymentContext.getTransactionId());
					logger.debug("Latest deployment db transaction id from deployment context is: " + latestDbTransactionId);
					String latestDbFile = Constants.DEPLOY_PREFIX + "db" + "/" + latestDbTransactionId + "/" + Constants.DB_NAME;
					logger.debug("Retaining OnBox LINA_ONLY_DEPLOYMENT as it is SUCCESS deployment: " + latestDbFile);
					// List.remove(Object) drops only the first equal entry and does nothing when
					// no entry matches.
					fileList.remove(latestDbFile);
				}

			// Without the archive no bundle database is kept, so every found file is deleted
			// except the onbox one kept above.
			if(Files.exists(currentPolicyBundle)){
				String dbFileTransactionIdToRetain = FileOperations.findTransactionIdFromPolicyBundleTar(currentPolicyBundle.toString());
				String dbFileToRetain = Constants.DEPLOY_PREFIX + "db" + "/" + dbFileTransactionIdToRetain + "/" + Constants.DB_NAME;
				logger.debug("Retaining from current-policy-bundle: " + dbFileToRetain);
				fileList.remove(dbFileToRetain);
			} else{
				logger.debug(currentPolicyBundle.toString() + " does not exit");
			}
			logger.debug("Deployment Database file list to delete: " + fileList);
			// remove all of these
			for (String fullRelocatedFilePath : fileList) {
				// Deletes the whole per-transaction directory holding the database file, not just
				// the file.
				FileOperations.removeParentDirectoryContainingThisFile(fullRelocatedFilePath);
			}
			return true;
		}else{
			logger.error("Deployment context is null. cleanUpPolicyDeploymentDBOnSlaves failed.");
			return false;
		}
	}catch(FileNotFoundException e){
		logger.error("cleanUpPolicyDeploymentDBOnSlaves: File not Found Exception:",e);
	}catch(Exception e){
		logger.error("cleanUpPolicyDeploymentDBOnSlaves:Exception:",e);
	}
		return false;
	}
	
	
	/**
	 * The payload is a freshly constructed DeploymentStatus, not one from
	 * getEmptyDeploymentStatus, so its fields keep the class defaults.
	 */
	public static ResponseTrigger getGotoCleanStateTrigger() {
		DeploymentStatus emptyStatus= new DeploymentStatus();
		ResponseTrigger gotoCleanStateTrigger = new ResponseTrigger(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.GOTO_CLEAN_STATE),
				DeploymentStatus.class, emptyStatus);
		return gotoCleanStateTrigger;
	}
	
	/**
	 * The status is flattened into a String map and wrapped because this trigger carries a
	 * HashMapStringWrapper payload rather than a DeploymentStatus.
	 */
	public static ResponseTrigger gotoClusterDeploymentEndNotificationState(DeploymentStatus deploymentStatus) {
		HashMap<String, String> hashMap =new HashMap<String, String>();
		hashMap.putAll(deploymentStatus.convertToMap());
		HashMapStringWrapper w = new  HashMapStringWrapper(hashMap); 
		return new ResponseTrigger(
				FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.CLUSTER_DEPLOYMENT_END_NOTIFICATION),
				HashMapStringWrapper.class, w );
	}
	
	public static ResponseTrigger gotoEndDeploymentNotificationStateOnLinaHoldFailures(String errorResponseMessage) {
		logger.error("Skipping Deployment or NewNode join process on HoldTimout, HoldAbort or AppSyncTimeout failures."
				+ "Inserting gotoEndDeploymentEndNotification Trigger");
		DeploymentStatus failureDeploymentStatus= getEmptyDeploymentStatus();
		failureDeploymentStatus.setStatus(DeploymentStatus.Status.FAILURE);
		// During HA setup the transaction id stays 0 from the empty status and no re-deploy hint
		// is added; otherwise both come from the current cluster deployment.
		if (!DeploymentInfo.getDeploymentInfo().isHaSetupInProgress()){
			failureDeploymentStatus.setTransactionId(ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars().getStartDeployment().getTransactionId());
			errorResponseMessage =errorResponseMessage + ";\n Current Deployment is Skipped/Incomplete. Please Re-Initiate Deployment.";
		}
		failureDeploymentStatus.setLog(errorResponseMessage);

		// The check runs after the hint is appended, and because it uses contains the hint does
		// not affect the match; only hold timeout and hold abort get the mandatory redeployment
		// flag, an app sync timeout does not.
		if (errorResponseMessage.contains(ClusterDeploymentTimeoutErrorMessageEnum.CLUSTER_HOLD_REQUEST_TIMEOUT.getErrorMessage())||
				errorResponseMessage.contains(ClusterDeploymentTimeoutErrorMessageEnum.CLUSTER_HOLD_REQUEST_ABORT.getErrorMessage())) {
			failureDeploymentStatus.setErrorString("mandatory_redeployment");
		}
		
		HashMap<String, String> stringHashMap =new HashMap<String,String>();
		stringHashMap.putAll(failureDeploymentStatus.convertToMap());

		// The payload is built the same way as in gotoClusterDeploymentEndNotificationState, but
		// this method fires a different trigger.
		return new ResponseTrigger(
				FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.CLUSTER_ACTIVE_GOTO_DEPLOYMENT_END_NOTIFICATION_STATE),
				HashMapStringWrapper.class, new HashMapStringWrapper(stringHashMap) );
	}
	
	// CHECK IF CD IS IN INIT STATE FOR FIRST TIME FTD DEPLOYMENT
	public static boolean checkIfCdIsInInitState(){
		// True only for INIT, ACTIVE_INIT_STATE and CLUSTER_MASTER_INIT_STATE; the standby and
		// slave init states, other states and a missing stored state all give false.
		CdState cdState = StateStore.getStateStoreInstance().loadCdState();
		if(cdState != null){
			EnumeratedStates state = cdState.getCdstate();
			return (state == EnumeratedStates.INIT || state == EnumeratedStates.ACTIVE_INIT_STATE || state == EnumeratedStates.CLUSTER_MASTER_INIT_STATE);
			}else{
				return false;
			}
		}
	
	/**
	 * Milliseconds since the epoch, the same unit used for the deployment status timestamps.
	 */
	public static long getCurrentTimeForTimeStamp() {
		Date date = new Date();
		long timeStamp = date.getTime();
		logger.trace("Getting TimeStamp:"+ timeStamp);
		return timeStamp;
	}
	
	/**
	 * "42" gives 42, while "4x", an empty string or null give -1, so a literal "-1" cannot be told
	 * apart from a parse failure.
	 */
	public static int getIntValueFromString(final String stringValue){
		try{
			return Integer.parseInt(stringValue);
		}catch(NumberFormatException e){
			logger.error("Couldn't get int value from the String:"+ stringValue + " Exception:",e);
		}
		return -1;
	}
	/**
	 * Two lookups: the master's node name from the cluster info variables, then that name's node
	 * id from the name-to-id mapping.
	 */
	public static String getClusterMasterNodeId(){
		DeploymentInfo deploymentInfo = DeploymentInfo.getDeploymentInfo();
		String masterNodeName=deploymentInfo.getClusterShowClusterInfoVariables().get("Cluster Masters Node Name");
		String masterNodeIdAsString=deploymentInfo.getClusteringMapNodeNameToNodeId().get(masterNodeName);
		return masterNodeIdAsString;
	}
	
	/**
	 * The transaction id is taken from the global StartDeployment, so a cluster deployment must
	 * already have been started; the timestamp is the current time.
	 */
	public static DeploymentStatus getDeploymentStatusForUM(String logs, DeploymentStatus.Status status){
		
		DeploymentStatus deploymentStatus = new DeploymentStatus();
		deploymentStatus.setLinaOutput(""); // Todo Lina Message has to come here
		deploymentStatus.setLog(logs);
		deploymentStatus.setStatus(status);
		deploymentStatus.setTransactionId(ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars().getStartDeployment().getTransactionId());
		deploymentStatus.setTimestamp(new Date().getTime());
		return deploymentStatus;
	}
	
	private static void isFTDInOnboxMode(){
		File file = new File(Constants.ONBOX_RUN_FILE_PATH);
		  // Only a regular file at the path counts; a directory of that name leaves the device in
		  // off-box mode.
		  if(file.exists() && !file.isDirectory()) { 
			  logger.info("FTD is in onbox mode");
			 SUDO_FOR_ONBOX="sudo ";
			 isOnBox =true;
		  }
	}
	
	public static String getSystemCommandPrefix(){
		// Empty off box, "sudo " on box.
		return SUDO_FOR_ONBOX;
	}
	
	/**
	 * bootstrapState must be non-null because it is logged before anything else; when no HA state
	 * is stored the update is only logged and nothing is saved.
	 */
	public static void updateHaState(HaState.HA_BOOTSTRAP_STATE bootstrapState){
		logger.debug("Updating BootstrapState as: " +bootstrapState.toString());
		StateStore stateStore = StateStore.getStateStoreInstance();
		HaState haState = stateStore.loadHaState();
		if(haState != null){
			haState.setHaBootstrapState(bootstrapState);
			// Moving to STANDALONE also resets the pair name to NGFW_STANDALONE; the states are
			// compared by their string form.
			if((HaState.HA_BOOTSTRAP_STATE.STANDALONE.toString()).equals(bootstrapState.toString())){
				logger.trace("Setting pair name as: NGFW_STANDALONE");
				haState.setPairName("NGFW_STANDALONE");
			}
			stateStore.saveHaState(haState);
		}else{
			logger.error("HA STATE is null. Not able to update HA STATE");
		}
	}
	
	public static boolean isHADeviceBootStrapStateSet(){
		HaState haState = StateStore.getStateStoreInstance().loadHaState();
		// True for PAIRING, PAIRED and UNPAIRING; STANDALONE, CLUSTER_PAIRED, no bootstrap state
		// or no stored HA state give false.
		if(haState != null && (haState.getHaBootstrapState() == HaState.HA_BOOTSTRAP_STATE.PAIRING || haState.getHaBootstrapState() == HaState.HA_BOOTSTRAP_STATE.PAIRED
				 || haState.getHaBootstrapState() == HaState.HA_BOOTSTRAP_STATE.UNPAIRING)){
			return true;
		}
		return false;
	}
	
	public static boolean isStandaloneDeviceBootStrapStateSet(){
		HaState haState = StateStore.getStateStoreInstance().loadHaState();
		if(haState != null && (haState.getHaBootstrapState() == HaState.HA_BOOTSTRAP_STATE.STANDALONE)){
			return true;
		}
		return false;
	}
	
	public static LinuxSystemCommand.CommandResult callAppScript(String command){
		LinuxSystemCommand.CommandResult commandResult=null;
		// On box "script.pl arg" runs as "sudo script.pl arg"; off box the command runs unchanged.
		commandResult=perlCall.systemCmd(HelperUtils.getSystemCommandPrefix()+command);
		return commandResult;
	}

	public static EnumeratedDeploymentTypes getDeploymentType(StartDeployment startDeployment) {
		String dbName=Util.relocate(StringUtils.getDeploymentDbPath(startDeployment));
		DeploymentDbHandler ddb = new DeploymentDbHandler();
		// NORMAL_DEPLOYMENT is returned whenever the lookup fails: a failed connect is turned into
		// an SQLException, and a table value that is not an exact constant name makes valueOf
		// throw, which the Throwable branch catches.
		EnumeratedDeploymentTypes deployType = EnumeratedDeploymentTypes.NORMAL_DEPLOYMENT;
		try {
			if (!ddb.connect(dbName)) {
				throw new SQLException();
			}
			deployType = EnumeratedDeploymentTypes.valueOf(StringUtils.sanitize(ddb.getDeploymentTypeFromMultiDeviceDeployTable()));
		}catch (SQLException se) {
			logger.error("SQLException : " + se);
		}catch(Throwable te){
			logger.error("Exception : "+te);
		}finally {
			// Disconnect runs even when connect failed.
			ddb.disconnect();
		}
		return deployType;
	}

	public static void updateHaStateToPairedState(){
		StateStore stateStore = StateStore.getStateStoreInstance();
		HaState haState = stateStore.loadHaState();
		// Only PAIRING moves to PAIRED; every other state is left as it is and nothing is saved.
		if(null != haState && haState.getHaBootstrapState() == HaState.HA_BOOTSTRAP_STATE.PAIRING){
			haState.setHaBootstrapState(HaState.HA_BOOTSTRAP_STATE.PAIRED); 
			stateStore.saveHaState(haState);
			logger.debug("Updated bootstrap state to PAIRED as node as one of the Node received the Standby Event OR "
					+ "Show failover has Active-StandbyReady State");
		}
	}

	public static void updateLinaFsmStateInHAStateFile(HaNodeState haNodeStatus,EnumeratedDeploymentModes dMode) {
		//store last_linaFsmState in file
		StateStore stateStore = StateStore.getStateStoreInstance();
		HaState haState = stateStore.loadHaState();
		// Nothing is saved when either the stored HA state or the node status is null; a null mode
		// keeps the runtime mode already stored.
		if (null != haState && null != haNodeStatus) {
			haState.setLinaFsmState(haNodeStatus);
			if(dMode!=null) {
				haState.setRuntimeCdMode(dMode);
			}
			stateStore.saveHaState(haState);
			logger.debug("Updated LinaFsmState to " + haNodeStatus.toString());
		}
	}
	
	/**
	 * Unlike the hold-failure trigger path, the transaction id comes from the given deployment and
	 * the mandatory redeployment flag is set every time.
	 */
	public static DeploymentStatus getClusterHoldFailureDeploymentStatus(StartDeployment startDeployment, String errorMsg){
		DeploymentStatus deploymentStatus = new DeploymentStatus();
		deploymentStatus.setStatus(DeploymentStatus.Status.FAILURE);
		deploymentStatus.setLog(errorMsg);
		deploymentStatus.setTimestamp(System.currentTimeMillis());
		deploymentStatus.setTransactionId(startDeployment.getTransactionId());
		deploymentStatus.setErrorString("mandatory_redeployment");
		return deploymentStatus;
	}
	
	 public static String getErrorMsgFromdeverrorProperty(String errorCode) {
	        // Stays empty when the property file is missing or cannot be read before a lookup
	        // happens.
	        String errorMsg = "";
	        Properties config = new Properties();
	        File propertiesFile = new File(Constants.DEV_ERROR_PROPERTY_FILE);
	        FileReader propFile = null;
	        if (propertiesFile.exists()) {
	            try {
	                logger.info(String.format("Loading Property File from %s", Constants.DEV_ERROR_PROPERTY_FILE));
	                propFile = new FileReader(propertiesFile);
	                config.load(propFile);
	                errorMsg = config.getProperty(errorCode);
	                if (null == errorMsg) {
	                    errorMsg = "app sync failure  with error code " + errorCode;
	                }else if (errorMsg.contains("{")&&errorMsg.contains("}")) {
	                    // Cuts from the first '{' through the first '}', so "Sync failed {0} on
	                    // node" becomes "Sync failed  on node".
	                    errorMsg= errorMsg.substring(0, errorMsg.indexOf('{'))+errorMsg.substring(errorMsg.indexOf('}')+1);
	                }
	                logger.info(String.format("Loaded Value is : %s  from property file for the error_code  %s", errorMsg, errorCode));
	            } catch (IOException e) {
	                logger.warn(String.format("Failed to load Property File from %s: %s", Constants.DEV_ERROR_PROPERTY_FILE,
	                        e.getLocalizedMessage()));
	            } finally {
	                if (null != propFile) {
	                    try {
	                        propFile.close();
	                    } catch (IOException e) {
	                        // NOP
	                    }
	                }
	            }
	        }
	        return errorMsg;
	    }
	/**
	 * True only in HA_ACTIVE mode when the stored deployment type string equals the name of
	 * NORMAL_DEPLOYMENT, LINA_ONLY_DEPLOYMENT or SSP_FTD_HA_DEPLOY.
	 */
	public static boolean isMD5SumRequiredForLinaFiles() {

		boolean canSendLinaFileClisToLina = false;
		
		if ((null != DeploymentInfo.getDeploymentInfo().getDeploymentMode()
                    && DeploymentInfo.getDeploymentInfo().getDeploymentMode() == EnumeratedDeploymentModes.HA_ACTIVE)
                    		&& (null != DeploymentInfo.getDeploymentInfo().getDeploymentType()
						&& (DeploymentInfo.getDeploymentInfo().getDeploymentType().equals(EnumeratedDeploymentTypes.NORMAL_DEPLOYMENT.name())
								|| DeploymentInfo.getDeploymentInfo().getDeploymentType()
										.equals(EnumeratedDeploymentTypes.LINA_ONLY_DEPLOYMENT.name())
								|| DeploymentInfo.getDeploymentInfo().getDeploymentType()
										.equals(EnumeratedDeploymentTypes.SSP_FTD_HA_DEPLOY.name())))) {
			canSendLinaFileClisToLina = true;
		}
		return canSendLinaFileClisToLina;
	}
	
	/**
	 * getLinaFilesFromLinaFileDeployment() method gets all the lina files deployed.
	 *
	 * @param context deployment context holding the policy db path
	 * @return List<LinaFileInfo>
	 */
	public static List<LinaFileInfo> getLinaFilesFromLinaFileDeployment(DeploymentContext context) {
		List<LinaFileInfo> tempLinaFileInfoList = new ArrayList<LinaFileInfo>();
		DeploymentDbHandler ddb = new DeploymentDbHandler();
			String dbName = Util.relocate(context.getPolicyDbPath());
		try {

			// The connect result is not checked; any exception while reading rows is logged and
			// the rows collected so far are returned.
			ddb.connect(dbName);

			for (LinaFileInfo linaFileInfo : ddb.getLinaFileInfo()) {
				// A plain suffix test, so both "a.pkg" and "apkg" are kept, while rows with a null
				// name are skipped.
				if(null != linaFileInfo.getName() && linaFileInfo.getName().endsWith("pkg")){
					logger.debug("Found lina file = " + linaFileInfo.getName());
					tempLinaFileInfoList.add(linaFileInfo);
				}
			}
		} catch (Exception ex) {
			logger.error("Exception while fetching rows from LINA_FILE_DEPLOYMENT table : " + ex);
		} finally {
			ddb.disconnect();
		}
		logger.debug("There are " + tempLinaFileInfoList.size() + " lina files");
		return tempLinaFileInfoList;
	}

	public static String getRsyncOptsforFTD(){
		String rSyncConnTimeout = NgfwMgrPropUtil.getProperty("rsync_connection_timeout", "15");
		String rSyncIdLeTimeout = NgfwMgrPropUtil.getProperty("rsync_idle_timeout", "15");
		
		// With both properties unset this gives "-av --contimeout=15 --timeout=15".
		StringBuffer rsyncOptsforFTD = new StringBuffer("-av")
			     .append(SPACE).append("--contimeout=").append(rSyncConnTimeout)
			     .append(SPACE).append("--timeout=").append(rSyncIdLeTimeout);
		
		return rsyncOptsforFTD.toString();
	}

	public static String frameCclTapNLPIP(String cclip) {
		String cclipPart[] = cclip.split("\\.");
		logger.debug("Framed CCL IP:"+"169.253."+cclipPart[2]+"."+cclipPart[3]);
		return "169.253."+cclipPart[2]+"."+cclipPart[3];
	}
	
	/**
	 * This method returns next messageId; it is thread safe as the counter is an AtomicInteger.
	 * The primary node uses even message IDs and the secondary node uses odd message IDs.
	 * @return a messageId to be assigned to the AddressType.messageID of the next outgoing message
	 */
	public static String getNextMessageId() {
		HaState haState=StateStore.getStateStoreInstance().loadHaState();
		// The counter advances before the role is applied, so with counter 5 a PRIMARY gets 10, a
		// SECONDARY gets 11, and no role or no stored state gives 5, with no parity rule.
		int messageId=nextMessageId.incrementAndGet();
		if(haState!=null){
			if (haState.getNodeRole() == HaState.HA_NODE_ROLE.PRIMARY){
				messageId=messageId*2;
			} else if (haState.getNodeRole() == HaState.HA_NODE_ROLE.SECONDARY){
				messageId=messageId*2+1;
			}
		}
		// The value that crossed the limit is still returned, and the next call starts again from
		// counter 1; a PRIMARY at counter 500001 returns 1000002 and then resets.
		if(messageId>1000000){
			nextMessageId.set(0);
		}
		
		return String.valueOf(messageId);
	}
	public static boolean isComplianceModeEnabled(){
		
		// The result depends only on whether the relocated marker file exists.
		File rebootFile = new File(Util.relocate("/var/tmp/.deploy_reboot"));
		if(rebootFile.exists()){
			return true;
		}
		return false;
	}
	
	public static boolean isOnBox(){
		
		return isOnBox;
		
	}
	
	public static String getChassisDetails(String chassisURLData)
	{
		ClusterNodeInfo nodeInfo=new ClusterNodeInfo();

		// Indexes 0, 1 and 2 are read as management IP, UUID and node serial, matching the error
		// labels below.
		List<String> lst=GetDBData.getDBData();
		HaState haState=StateStore.getStateStoreInstance().loadHaState();
		// A stored HA state is required here, since its node id is read without a null check.
		int nodeId=haState.getNodeId();
		String nodeName=(NodeDetailsDBHandler.getInstance().fetchNodeDetailsById(nodeId)).getNodeName();
		// Each missing item is appended with a comma, so a missing chassis URL and UUID give "Some
		// issue in getting chassis url,uuid ,".
		String errorString="Some issue in getting ";
		boolean isError=false;
		if(null!=chassisURLData)
			nodeInfo.setChassisUrl(chassisURLData);
		else{
			errorString = errorString.concat("chassis url,");
			isError=true;
		}
		if(null!=lst)
		{
			if(null!= lst.get(0))
			{
				nodeInfo.setIpAddress(lst.get(0));
				logger.info("IP Address : " +lst.get(0));
			}
			else{
				isError=true;
				errorString = errorString.concat("mgmt-ip ,");
			}
			if(null!= lst.get(1))
			{
				nodeInfo.setUuid(lst.get(1));
				logger.info("UUID : "+lst.get(1));
				}else{
					isError=true;
					errorString = errorString.concat("uuid ,");
				}
			if(null!= lst.get(2))
			{
				nodeInfo.setNodeSerial(lst.get(2));
				logger.info("Node Serial : "+lst.get(2));
			} else{
				isError=true;
				errorString = errorString.concat("node serial ,");
			}
		}
		else{
			errorString = errorString.concat("Database ,");
			isError=true;
		}
		if(null!=nodeName)
		{
			nodeInfo.setNodeName(nodeName);
			nodeInfo.setNodeId(nodeId);
			logger.info("NodeName : "+nodeName+" NodeId : "+nodeId);	
		}else{
			isError=true;
			errorString = errorString.concat("node name ,");
		}
		// Current role is derived from the bootstrap state and the last lina FSM state
		if(null!=haState.getLinaFsmState())
		{
			// PAIRED with ACTIVE maps to ACTIVE, PAIRED with STANDBY to STANDBY, CLUSTER_PAIRED
			// with ACTIVE to MASTER and CLUSTER_PAIRED with STANDBY to SLAVE; any other pairing
			// leaves the role unset without marking an error.
			if(haState.getHaBootstrapState()==HaState.HA_BOOTSTRAP_STATE.PAIRED  && haState.getLinaFsmState()== HaNodeState.HA_STATE_ACTIVE){
			nodeInfo.setCurrentRole(ClusterNodeInfo.CurrentRoleValue.ACTIVE.name());
			}else if(null!=haState.getHaBootstrapState())
			{
				if(haState.getHaBootstrapState()==HaState.HA_BOOTSTRAP_STATE.PAIRED  && haState.getLinaFsmState()== HaNodeState.HA_STATE_STANDBY){
				nodeInfo.setCurrentRole(ClusterNodeInfo.CurrentRoleValue.STANDBY.name());
				}else if(haState.getHaBootstrapState()==HaState.HA_BOOTSTRAP_STATE.CLUSTER_PAIRED && haState.getLinaFsmState()==HaNodeState.HA_STATE_ACTIVE)
				{
					nodeInfo.setCurrentRole(ClusterNodeInfo.CurrentRoleValue.MASTER.name());
				}else if(haState.getHaBootstrapState()==HaState.HA_BOOTSTRAP_STATE.CLUSTER_PAIRED && haState.getLinaFsmState()==HaNodeState.HA_STATE_STANDBY)
				{
					nodeInfo.setCurrentRole(ClusterNodeInfo.CurrentRoleValue.SLAVE.name());
				}
			}
		logger.info("CurrentRole : "+nodeInfo.getCurrentRole());
		}else{
			isError=true;
			errorString = errorString.concat("current role ,");
		}
		// Fields that were found are still filled in, so the JSON carries partial data together
		// with the error code and reason.
		if(isError==true)
		{
			nodeInfo.setErrorCode("chassis-errors");
			nodeInfo.setErrorReason(errorString);
			logger.debug("chassis-error detail is "+errorString);
		}
		logger.info("ClusterNodeInfo Json string is : "+nodeInfo.toJson());
		return nodeInfo.toJson();
	}
}
