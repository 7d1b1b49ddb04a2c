/*
 * Shared static helpers for the config dispatcher's deployment workflows. Show-command output is
 * read into the HA state file, the node-details table and the deployment context. Mode, type and a
 * few flags then select a workflow name. Other members build and send inter-node clustering
 * messages, cluster hold requests, heartbeats and responses, interpret LINA configuration replies,
 * and fill the deployment status message sent upstream. State is shared in three ways: static
 * router and message-layer handles that must be set before any send, string keys in the context
 * object, and files that are read again on each call. Policy-bundle archives and manual rollback
 * bundles are also moved, copied, cleaned and built here.
 */
package com.cisco.ngfw.cd.utility;

import com.cisco.ngfw.cd.database.NodeDetailsDBHandler;
import com.cisco.ngfw.cd.error.FTDErrorsEnum;
import com.cisco.ngfw.cd.workflow.RegistryUtil;
import com.cisco.ngfw.configdispatcher.MessageRouter;
import com.cisco.ngfw.configdispatcher.deploymentdb.DeploymentDbHandler;
import com.cisco.ngfw.configdispatcher.enums.Constants;
import com.cisco.ngfw.configdispatcher.enums.EnumeratedDeploymentModes;
import com.cisco.ngfw.configdispatcher.enums.EnumeratedDeploymentTypes;
import com.cisco.ngfw.configdispatcher.states.DeploymentInfo;
import com.cisco.ngfw.configdispatcher.store.HaState;
import com.cisco.ngfw.configdispatcher.store.StateStore;
import com.cisco.ngfw.configdispatcher.utils.HelperUtils;
import com.cisco.ngfw.configdispatcher.utils.StringUtils;
import com.cisco.ngfw.external.utils.LinuxSystemCommand;
import com.cisco.ngfw.messageinterface.CommunicationInterface;
import com.cisco.ngfw.messages.AddressType;
import com.cisco.ngfw.messages.CliType;
import com.cisco.ngfw.messages.ClusterAppConfApplyStatus;
import com.cisco.ngfw.messages.ClusteringMessage;
import com.cisco.ngfw.messages.ConfigDataType;
import com.cisco.ngfw.messages.DeploymentStatus;
import com.cisco.ngfw.messages.DeploymentStatusUpdate;
import com.cisco.ngfw.messages.ErrorListType;
import com.cisco.ngfw.messages.ErrorType;
import com.cisco.ngfw.messages.JibxXMLUtility;
import com.cisco.ngfw.messages.MessageType;
import com.cisco.ngfw.messages.StartDeployment;
import com.cisco.ngfw.utils.Util;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.apache.log4j.Logger;
import com.cisco.ngfw.cd.Exceptions.MessageHandlerException;
import com.cisco.ngfw.cd.Exceptions.ShowParserException;
import com.cisco.ngfw.cd.Exceptions.TimeoutException;
import com.cisco.ngfw.cd.messagehandlers.CdMessageHandler;
import com.cisco.ngfw.cd.messages.CdMessageTypes;
import com.cisco.ngfw.cd.parsers.ParseOutput;
import java.util.Map;
import com.cisco.ngfw.cd.parsers.ClusterNodeInfo;
import com.cisco.ngfw.cd.parsers.ShowClusterInfoOutput;
import com.cisco.ngfw.cd.parsers.ShowFailoverOutput;
import com.cisco.ngfw.cd.parsers.ShowIpAddrOutput;
import com.cisco.ngfw.cd.parsers.ShowParser;
import com.cisco.ngfw.cd.parsers.ShowRunMonitorIntfOutput;
import com.cisco.ngfw.configdispatcher.enums.HaNodeState;
import java.util.ArrayList;
import com.cisco.ngfw.cd.api.Phase;
import com.cisco.ngfw.cd.database.DeploymentContextDBHandler;
import com.cisco.ngfw.cd.database.DeploymentContextRecord;
import com.cisco.ngfw.cd.messagehandlers.ClusterAppConfApplyStatusHandler;
import com.cisco.ngfw.cd.messagehandlers.ClusterAppConfGenericRespHandler;
import com.cisco.ngfw.cd.messagehandlers.ClusterHoldReqCommandHandler;
import com.cisco.ngfw.cd.parsers.HaNodeInfo;
import com.cisco.ngfw.messages.HealthFault;
import com.cisco.ngfw.messages.HealthFaultList;
import com.cisco.ngfw.messages.NodeStatus;
import com.cisco.ngfw.utils.NgfwMgrPropUtil;
import com.cisco.ngfw.cd.database.NodeJoinContextDBHandler;
import com.cisco.ngfw.cd.database.NodeJoinContextRecord;
import com.cisco.ngfw.cd.events.FTDEventProcessor;
import com.cisco.ngfw.cd.messagehandlers.ClusterAppSyncDoneHandler;
import com.cisco.ngfw.cd.messagehandlers.ClusterHeartBeatCommandHandler;
import com.cisco.ngfw.cd.phases.AppSyncTimeoutListener;
import com.cisco.ngfw.configdispatcher.communicators.CcmCommunicatorImpl;
import com.cisco.ngfw.configdispatcher.utils.FileOperations;
import com.cisco.ngfw.messages.ClusterSspDeployInfo;
import java.nio.file.Path;
import java.nio.file.Paths;
import com.cisco.ngfw.cd.messagehandlers.EndConfigSequenceCommandHandler;
import com.cisco.ngfw.utils.PostDeployUtils;
import com.cisco.ngfw.AppLauncher;
import com.cisco.ngfw.utils.TarUtil;
import com.fasterxml.jackson.databind.ObjectMapper;
import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import com.cisco.ngfw.configdispatcher.communicators.SspRestCommunicator;
import com.cisco.ngfw.configdispatcher.store.NodeAutoRejoinState;
import com.cisco.ngfw.configdispatcher.utils.PhaseWaitNotify;
import com.cisco.ngfw.messages.RestRequest;
import com.cisco.ngfw.messages.RollbackDeploymentStatus;
import com.fasterxml.jackson.core.type.TypeReference;
import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ListIterator;
import java.util.Set;

// Deployment helper utilities for building, sending and handling
// cluster and configuration messages, plus related status updates.
public class DeploymentHelper {

	private static Logger logger = Logger.getLogger(DeploymentHelper.class);

	public static String configFilePath = "";

	public static final String PREPARE = " PREPARE ";

	private static final String DEPLOY_PREFIX = "/var/cisco/deploy/";
	/**
	 * A single space, which getPerlPath returns as is.
	 */
	private static final String perlPath = " ";
	/**
	 * Instance state, unlike nearly everything else here, so each DeploymentHelper object holds
	 * its own copy; it starts null.
	 */
	public LinuxSystemCommand.CommandResult cmdResult = null;

	/**
	 * SUCCESS and FAILURE are non-final instance fields, so they are read through an object and
	 * can be reassigned.
	 */
	public int SUCCESS = 0;
	public int FAILURE = 1;

	/**
	 * Refusal text that handleConfigResponse searches for in LINA error entries; when it is found,
	 * a SWITCH_TO_SLAVE marker is added to that method's error map.
	 */
	private static final String lina_masterSwitch = "Command ignored, please try again in a few moments";
	
	/**
	 * conditionalConfigBackup uses this set for types that delete old manual rollback bundles
	 * without creating a new one. These types also skip the check for an existing bundle. The set
	 * is filled in the second static block.
	 */
	private static HashSet<EnumeratedDeploymentTypes> SKIP_CREATE_BACKUP_DTYPES = new HashSet<EnumeratedDeploymentTypes>();
	/**
	 * conditionalConfigBackup returns false at once for these types, with no bundle deleted or
	 * created; the set is filled in the first static block.
	 */
	private static HashSet<EnumeratedDeploymentTypes> SKIP_BACKUP_DTYPES = new HashSet<EnumeratedDeploymentTypes>();
	static{
		SKIP_BACKUP_DTYPES.add(EnumeratedDeploymentTypes.MANUAL_ROLLBACK);
		SKIP_BACKUP_DTYPES.add(EnumeratedDeploymentTypes.APP_SYNC_PROCESS);
		SKIP_BACKUP_DTYPES.add(EnumeratedDeploymentTypes.SSP_ONLY_DEPLOY);
	}
	static{
		SKIP_CREATE_BACKUP_DTYPES.add(EnumeratedDeploymentTypes.BECOME_STAND_ALONE);
		SKIP_CREATE_BACKUP_DTYPES.add(EnumeratedDeploymentTypes.BECOME_HA_PRIMARY);
		SKIP_CREATE_BACKUP_DTYPES.add(EnumeratedDeploymentTypes.BECOME_HA_SECONDARY);
		SKIP_CREATE_BACKUP_DTYPES.add(EnumeratedDeploymentTypes.BECOME_STAND_ALONE_FORCE);
	}
	
	/**
	 * Router set through setMsgRouter. Every method that reaches the upstream communicator calls
	 * getMsgRouter(), so it must be set before any status is sent, or those calls fail on a null
	 * reference.
	 */
	private static MessageRouter msgRouter;
	/**
	 * Message-layer handle used for every inter-node send. It starts null and must be set through
	 * setMessageLayerCommunicationHandler before sendResponseMessageToOtherCD or
	 * prepareAndSendClusteringMessage runs.
	 */
	private static CommunicationInterface messageLayerCommunicationHandler = null;
		
	public static MessageRouter getMsgRouter() {
		return msgRouter;
	}

	public static void setMsgRouter(MessageRouter msgRouter) {
		DeploymentHelper.msgRouter = msgRouter;
	}

	public static CommunicationInterface getMessageLayerCommunicationHandler() {
		return messageLayerCommunicationHandler;
	}

	public static void setMessageLayerCommunicationHandler(
			CommunicationInterface messageLayerCommunicationHandler) {
		DeploymentHelper.messageLayerCommunicationHandler = messageLayerCommunicationHandler;
	}
	
    /**
     * Updates the message id of an outgoing message and stores it for response tracking.
     * @param request - outgoing message
     * @param processResponse - whether the response to this message is to be processed
     */
    public static void updateOutgoingMessageId(MessageType request, boolean processResponse) {
        // A request with no destination counts as unicast. A destination of node 254 is flagged as
        // multicast, and the flag reaches the map as 1 or 0 together with processResponse.
        boolean isMulticast = false;
        if (request.getTo() == null) {
            isMulticast = false;
        } else {
            // node id 254 addresses all nodes
            isMulticast = request.getTo().getNodeId() == 254;
        }
        // The message id is written onto the request inside this call, so the request must only be
        // sent after it returns.
        RegistryUtil.getInstance().getRequestResponseMessageMap().updateMsgIdAndStoreIt(request, isMulticast ? 1 : 0, processResponse);
    }
	
	public static String getPerlAppScriptPath() {
		return Constants.APP_PERL_SCRIPT_PATH;
	}

	public static String getPerlPath() {
		return perlPath;
	}

	/**
	 * Joins path and database name with one slash, e.g. path /a/b and database x.db give
	 * /a/b/x.db; a path that already ends in a slash yields a double slash.
	 */
	public static String getDeploymentPath(StartDeployment startDeploymentMessage) {
		logger.info("Into getDeploymentPath :: " + startDeploymentMessage.getDeploymentPath() + "/" + startDeploymentMessage.getDeploymentDatabase());
		return startDeploymentMessage.getDeploymentPath() + "/" + startDeploymentMessage.getDeploymentDatabase();
	}	
	
	/**
	 * Hands the update straight to the upstream communicator, so the router must already be set.
	 */
	public static void sendDeploymentStatusUpdate(DeploymentStatusUpdate deploymentStatusUpdateMessage) {
		getMsgRouter().getCcmCommunicator().sendDeploymentStatusUpdate(deploymentStatusUpdateMessage);				
	}


	/**
	 * Builds a fresh INPROGRESS status stamped with the current time, the given phase and log, and
	 * an empty LINA output, then sends it along with the context.
	 */
	public static void sendProgressDeploymentStatus(String deploymentPhase, String log, DeploymentContext deploymentContext) {
		// Do not send progress status for a manual rollback
		if (deploymentContext.getDeploymentType() == EnumeratedDeploymentTypes.MANUAL_ROLLBACK) {
			return;
		}
		DeploymentStatus newStatus = new DeploymentStatus();
		newStatus.setTransactionId(deploymentContext.getTransactionId());
		newStatus.setTimestamp(new Date().getTime());
		newStatus.setStatus(DeploymentStatus.Status.INPROGRESS);
		newStatus.setPhase(deploymentPhase);
		newStatus.setLinaOutput("");
		newStatus.setLog(log);

		getMsgRouter().getCcmCommunicator().sendDeploymentStatus(newStatus, deploymentContext);
		return;
	}
	
	/**
	 * Sends a caller-built status unchanged, unlike sendProgressDeploymentStatus, which builds its
	 * own.
	 */
	public static void sendDeploymentStatus(DeploymentStatus status, DeploymentContext context) {
        getMsgRouter().getCcmCommunicator().sendDeploymentStatus(status, context);
    }

	/**
	 * Prefixes the command with HelperUtils' system command prefix and runs it through the
	 * registry's deployment command runner, returning its result object unchanged.
	 */
	public static LinuxSystemCommand.CommandResult callAppScript(String cmd) {
		LinuxSystemCommand.CommandResult commandResult = null;
		commandResult = RegistryUtil.getInstance().getDeploymentLinuxCmd().deploymentSystemCmd(HelperUtils.getSystemCommandPrefix() + cmd);
		return commandResult;
	}
	
	/**
	 * Utility method to create a cluster app config apply status message.
	 * @param messageName the message name
	 * @param messageId the message id
	 * @param jsonString the message content
	 * @return the created message
	 */

	public static MessageType createClusterAppConfigApplyStatusMessage(String messageName,String messageId, String jsonString) {
		// load current HA State 
		HaState state = refreshAndGetHAStateInfo();

		// The HA state is loaded fresh from the state store on each call; its node id becomes the
		// sender node, and the receiver is derived from it below.
		logger.info("AppCommunicatorImpl : createClusterAppConfiApplyStatusMessage : Creating Cluster App Config Apply message : " + messageName);
		
		MessageType clusterAppConfigApplyStatus = new MessageType();

		clusterAppConfigApplyStatus.setName(messageName);
		
		clusterAppConfigApplyStatus.setMessageId(messageId);
		
        //Use 0,1 FromAddress for all ConfigDispatcher messages
        AddressType fromAddress = getAddressType(0, 1);
        // The real sender node id replaces the zero passed to getAddressType just above.
        fromAddress.setNodeId(state.getNodeId());
        clusterAppConfigApplyStatus.setFrom(fromAddress);
		
		//Use 1,1 ToAddress for all ConfigDispatcher messages
        AddressType toAddress = getAddressType(1, 1);
        //Set Remote Node Id
        toAddress.setNodeId(state.getNodeId() == 0 ? 1 : 0);
        // The receiver is the peer of a two-node pair: own id 0 gives 1, and any other own id
        // gives 0. So node 1 sends to 0, and a node 3 would also send to 0.
        clusterAppConfigApplyStatus.setTo(toAddress);
        
		// The JSON string is carried as the raw content, without any XML wrapping.
		clusterAppConfigApplyStatus.setContent(jsonString);
		
		logger.debug("AppCommunicatorImpl : createClusterResponseMessage : Created Cluster App Config Apply message Name : "
				+ clusterAppConfigApplyStatus.getName());
		logger.debug("AppCommunicatorImpl : createClusterResponseMessage : Created Cluster App Config Apply message Content: "
				+ clusterAppConfigApplyStatus.getContent());
		// The message id is whatever the caller passed; an empty id is replaced later, in
		// sendResponseMessageToOtherCD.
		return clusterAppConfigApplyStatus;
	}
	
	
	/**
	 * Sending App Cluster Config status to the other CD node
	 * @param send ClusterAppConfApplyStatus Message
	 * 
	 */
	
	public static boolean sendClusterAppConfigApplyStatusToOtherCD(ClusterAppConfApplyStatus send) {
		// Passes an empty message id, so sendResponseMessageToOtherCD assigns the next inter-node
		// id; returns whatever the message layer's send reports.
		return sendResponseMessageToOtherCD(createClusterAppConfigApplyStatusMessage("Cluster-App-Conf-Apply-Status", "", send.toJson()));
	}

	
	/**
	 * Creates ClusterAppConfApplyStatus message and sends it to the other CD node
	 * @param failedPhase
	 * @param context
	 */
	public static void sendFailedStatusToOtherCD(String failedPhase ,DeploymentContext context) {
		// Single-device mode has no peer, so nothing is sent there. In other modes the status
		// carries the failed phase, the transaction id, and this node's id and name, read from the
		// HA state and the node-details table.
		if(context.getDeploymentMode() != EnumeratedDeploymentModes.SINGLE_DEVICE_MODE){
			ClusterAppConfApplyStatus clusterAppConfApplyStatusMsg = new ClusterAppConfApplyStatus();
			clusterAppConfApplyStatusMsg.setAppConfApplyStatus(failedPhase);
			clusterAppConfApplyStatusMsg.setTransactionId(context.getTransactionId());
			HaState haState = StateStore.getStateStoreInstance().loadHaState();
			clusterAppConfApplyStatusMsg.setNodeId(haState.getNodeId());
			// Expects a node-details row for this node's id, since the name is read from it
			// directly.
			NodeDetails nodeDetails = NodeDetailsDBHandler.getInstance().fetchNodeDetailsById(haState.getNodeId());
			clusterAppConfApplyStatusMsg.setNodeName(nodeDetails.getNodeName());
			sendClusterAppConfigApplyStatusToOtherCD(clusterAppConfApplyStatusMsg);
		}
		return;
	}
	
	/**
	 * Sends the cluster app conf response message to the other CD node
	 * @param createClusterAppConfigApplyStatusMessage cluster App Conf Response message
	 */
	private static boolean sendResponseMessageToOtherCD(MessageType createClusterAppConfigApplyStatusMessage) {
		logger.info("Before sending Response to Other CD");
		logger.info("Name : " + createClusterAppConfigApplyStatusMessage.getName());
		logger.info("ToNodeId : " + createClusterAppConfigApplyStatusMessage.getTo().getNodeId());
		logger.info("Content : " + createClusterAppConfigApplyStatusMessage.getContent());
		// Only an empty id is replaced by the next value of the shared inter-node counter; an id
		// supplied by the caller is kept as is.
		if (createClusterAppConfigApplyStatusMessage.getMessageId().isEmpty()) {
			createClusterAppConfigApplyStatusMessage.setMessageId(String.valueOf(RegistryUtil.getInstance().getRequestResponseMessageMap()
            .incrementAndGetNextInterNodeMessageId()));
        }
		// Returns the message layer's send result directly to the caller.
		return getMessageLayerCommunicationHandler().sendMsg(createClusterAppConfigApplyStatusMessage);
	}
	
	/**
	 * Fixes the message name for an apply request and forwards every other argument unchanged.
	 */
	public static void sendClusterAppConfigApplyRequest(String filepathName, AddressType source, AddressType dest, Long transactionId,
            int sequenceId,String deployType) {
		clusterAppConfApplyAndRollBackRequest("Cluster-App-Conf-Apply-Request", filepathName, source, dest, transactionId, sequenceId, deployType);
	}
	
	
	/**
	 * Used to send Config apply and revert request to lina
	 * @param messageName name of the message
	 * @param filepathName  path of the file
	 * @param source Address of the sending Node and client Module
	 * @param dest Address of the receiving node and client module
	 * @param transactionId transaction id of the request sent to LINA
	 * @param sequenceId sequence id
	 * @param deployType deployment type, if any
	 */
	private static void clusterAppConfApplyAndRollBackRequest(String messageName, String filepathName, AddressType source,
			AddressType dest, Long transactionId, int sequenceId,String deployType) {
		
		logger.debug("Trying to send "+messageName+" request to lina filepathName = "+filepathName);
		// Builds the clustering payload from the file path, a fresh inter-node message id, the
		// optional transaction id, the device software version, the sequence id and the optional
		// deployment type.
		ClusteringMessage clusteringMessage = new ClusteringMessage();
		clusteringMessage.setFilePathName(filepathName);
		// Each call takes one id from the shared request/response map counter, so successive
		// requests carry increasing inter-node ids.
		clusteringMessage.setInterNodeMsgId(RegistryUtil.getInstance().getRequestResponseMessageMap().incrementAndGetNextInterNodeMessageId());
		if (null != transactionId)
		{
			clusteringMessage.setTransactionId(transactionId);
		}
		// A null version and an unreadable version file both yield the marker text
		// deviceVersionUnAvailable, so the version field is set on every path.
		try {
			String deviceVersion = Util.getDeviceSoftwareVersion();
			if (deviceVersion != null) {
				clusteringMessage.setDeviceSoftwareVersion(deviceVersion);
			} else {
				clusteringMessage.setDeviceSoftwareVersion("deviceVersionUnAvailable");
			}
		} catch (IOException ex) {
			logger.error("Unable to load the IMS Config file to read the Device Software Version ", ex);
			clusteringMessage.setDeviceSoftwareVersion("deviceVersionUnAvailable");
		}
		clusteringMessage.setSequenceId(sequenceId);
		if (deployType != null) {
			clusteringMessage.setDeploymentTypeFromUM(deployType);
		}
		// address of the node being synced
		AddressType addressTo = getAddressType(DeploymentInfo.getDeploymentInfo().getSyncInProgressNodeId(), 1);
		//Send message
		prepareAndSendClusteringMessage(clusteringMessage, messageName, addressTo);
	}

	/**
	 * This two-argument form always asks for the response to be processed.
	 */
	private static void prepareAndSendClusteringMessage(ClusteringMessage clusteringMessage,
			String clusteringMessageType, AddressType to) {
		prepareAndSendClusteringMessage(clusteringMessage, clusteringMessageType, to, true);
	}
	/**
	 * Utility method to marshall the message and prepare MessageType object to be
	 * sent out of ConfigDispatcher to Lina and send out
	 * @param clusteringMessage
	 * @param clusteringMessageType
	 * @param to
	 * @param processResponse
	 */
	private static void prepareAndSendClusteringMessage(ClusteringMessage clusteringMessage,
			String clusteringMessageType, AddressType to, boolean processResponse) {

		// Because null is passed in, the source is built here from DeploymentInfo's node id with
		// client id 1.
		AddressType from = getSourceIfNotNull(null);
		MessageType request = new MessageType();
		request.setTo(to);
		request.setFrom(from);
		request.setName(clusteringMessageType);
		String msgContent = null;
		// The payload is marshalled to XML, and its clusteringMessage wrapper tags are stripped
		// before it is set as content; addClusterTagifNotpresent adds the wrapper back when such
		// content is read. A null payload leaves the content unset.
		if (clusteringMessage != null) {
			logger.info(StringUtils.getPrintableClusteringMessage(clusteringMessage, "Sending ClusteringMessage "));
			//Marshall clusteringMessage
			msgContent = JibxXMLUtility.marshallMessage(clusteringMessage);
			logger.info("Serialized version of message being sent:"+msgContent);
			//Remove ClusteringMessage tags from the marshalled message
			request.setContent(StringUtils.stripClusteringTags(msgContent));
		}
		//Attach error details for message types that carry them
		if( StringUtils.isValidMessageTypeForError(clusteringMessageType))
		{
			// Only for message types that isValidMessageTypeForError accepts, and only when the
			// stored deployment error file has text, are the error message, device error code and
			// argument list copied onto the request.
			String excep = null;
			excep = StringUtils.readMessage(Constants.ERR_MSG_PATH);
			if(null != excep && !excep.equals("")){
			HashMap<String, Object> hm = StringUtils.getHashFromError(excep);
			// Expects the parsed error to hold status.error_message,
			// status.device_error.error_code and status.device_error.csmArgsList; the casts assume
			// exactly those nested map and list shapes.
			String error_message =((HashMap<String, Object>)hm.get("status")).get("error_message").toString();
			String error_code =((HashMap<String, Object>) ((HashMap<String,Object>)hm.get("status")).get("device_error")).get("error_code").toString();
			List<HashMap<String, Object>> csmArgsList =(List<HashMap<String, Object>>) ((HashMap<String, Object>)((HashMap<String,Object>)hm.get("status")).get("device_error")).get("csmArgsList");
			// StringUtils flattens the argument list into one string, which is sent as the
			// positional arguments and also fed to checkAndSetErrorString.
			String pos_Arguments =StringUtils.getArgumentStringFromHash(csmArgsList).toString();
			request.setPosArguments(pos_Arguments);
			request.setErrorCode(error_code);
			String errorString = StringUtils.checkAndSetErrorString(pos_Arguments);
			if(null != errorString){
				request.setErrorString(null);
			}else{
				// The error text is cut to 300 characters, so a 450-character message keeps only
				// its first 300.
				request.setErrorString(StringUtils.truncate(error_message,300));
			}
			}		
		
		}
		//Update messageId for all outgoing messages.
		logger.info(StringUtils.getPrintableMessage(request, "Sending message to Lina:"));
		logger.info("Serialized version of message being sent:"+msgContent);
		// The message id is assigned and stored for reply tracking only now, after every field is
		// set and just before the send.
		updateOutgoingMessageId(request, true);
			
		logger.debug(StringUtils.getPrintableMessage(request,
				"Clustering Message sent out of ConfigDispatcher:"));
		getMessageLayerCommunicationHandler().sendMsg(request);
	}


	/**
	 * Helper method to return back the source parameter that is passed in if it is not null,
	 * else will create an object of source and return it
	 * @param source - source that needs to be returned
	 * @return - source address that was passed in or created.
	 */
	private static AddressType getSourceIfNotNull(AddressType source) {
		// A supplied address is returned untouched; otherwise a new one gets client id 1 and the
		// node id from DeploymentInfo.
		if(source == null) {
			source = new AddressType();
			source.setClientId(1);
			source.setNodeId(DeploymentInfo.getDeploymentInfo().getNodeId());
		}
		return source;
	}
	
    public static boolean shouldIgnoreEvent(String phase, MessageType msg) {
        // Only a StartDeployment message arriving while a phase name is set is ignored, with the
        // name compared ignoring case. For example, phase Validate with StartDeployment gives
        // true, while an empty phase, or any other message name, gives false.
        if (!phase.isEmpty() && msg.getName().equalsIgnoreCase("StartDeployment")) {
            return true;
        }
        return false;
    }
    
	/**
	 * Stores the code as given and joins string and content with " : ", e.g. E1, Bad and x give
	 * the errorString "Bad : x"; the context is then marked FAILURE.
	 */
	public static void setErrorDetailsinContext(String errorCode, String errorString, String errorContent, DeploymentContext context) {
		context.put("errorCode", errorCode);
		context.put("errorString", errorString + " : " + errorContent);
		context.setDeploymentStatus(DeploymentStatus.Status.FAILURE.toString());
	}

	/**
	 * This method handles the Cluster Config Response from LINA
	 * for every phase(sm). It takes appropriate action based on the phase.
	 * @param context
	 * @param msg
	 * @param appconfigapply
	 */
	public static void processClusterConfigMessage(DeploymentContext context, MessageType msg,
			Phases appconfigapply) {
		// The switch has only a default case, so every message name is logged at debug level and
		// the context is not changed.
		String name = msg.getName();
		switch (name) {

		default:
			logger.debug("Event ignored " + msg.getName());
			break;
		}
	}
	
	/**
	 * Extract the xml response from input message received from LINA.
	 * Validate it by unmarshalling and updating deployment context
	 * @param context
	 * @param response
	 * @return linaResponse as string
	 * @throws Exception
	 */
	public static String handleConfigResponse(DeploymentContext context, MessageType response) throws Exception {
		// The raw reply is saved in the context first, so it is available even when parsing fails
		// below.
		ConfigDataType configResponse = null;
		HashMap<String, String> errorDict = new HashMap<String, String>();
		context.put("DC_CONFIG_XML_RESPONSE_CONTENT",response.getContent());
		// A reply that unmarshals to a ConfigDataType is treated as success. An error-list reply
		// makes the cast throw ClassCastException, and that exception routes it into the error
		// handling below.
		try {
			configResponse = (ConfigDataType) JibxXMLUtility
					.unmarshallMessage(response.getContent(), ConfigDataType.class);
			// A null unmarshal result means the reply could not be parsed: the reply is appended
			// to the status message and a generic Exception is thrown.
			if (configResponse == null) {
				String error = "Unparseable response from LINA: " + response.getContent();
				logger.error(error);
				errorDict.put("Unparseable response from LINA", response.getContent());
				updateDeployStatusMsgOnConfigXmlRespFailure(context, response.getContent());
				throw new Exception(error);
			}
			// update deploy context with response
			updateDeployContext(context);
			logger.info("LINA Config reponse interpreted correctly");
			// On success the reply text is returned after updateDeployContext has advanced the
			// LINA config status.
			return response.getContent();
		} catch (ClassCastException e2) {
			logger.trace("Control reached in ErrorList Block");
			// The same content is unmarshalled again, this time as an ErrorListType.
			ErrorListType errorList = (ErrorListType) JibxXMLUtility
					.unmarshallMessage(response.getContent(), ErrorListType.class);
			// A non-empty error type list is a system-level failure: code FTD_LN_001, the full
			// reply as errorString, status LINA_CONFIG_APPLY_FAILED, the reply appended to the
			// status message, then an exception.
			if (errorList.getErrorTypeList() != null && errorList.getErrorTypeList().size() > 0) {
				StringBuilder sb = new StringBuilder();
				for (ErrorType error : errorList.getErrorTypeList()) {
					sb.append(error.getCode() + "\n" + error.getDescription().getString() + "\n");
				}
				logger.error("Config System Error reponse from LINA: " + response.getContent());
				context.put("errorCode",FTDErrorsEnum.FTD_LN_001.getErrorCode());
				context.put("errorString", response.getContent() );
				context.setLinaConfigStatus("LINA_CONFIG_APPLY_FAILED");
				updateDeployStatusMsgOnConfigXmlRespFailure(context, response.getContent());
				throw new Exception("Config System Error reponse from LINA");
			}
			logger.debug("LINA error-info response received. Checking if they are actual errors.");
			// Otherwise each error-info entry is checked. Only entries typed error with non-empty
			// text count, so entries of any other type never fail the apply.
			for (int i = 0; i < errorList.getConfigFailure().getErrorInfoList().size(); i++) {
				CliType responseCliType = errorList.getConfigFailure()
						.getErrorInfoList().get(i);
				// Collect all the records whose type attribute is error in LINA response.
				if (responseCliType.getType().compareTo("error") == 0 && responseCliType.getString() != null &&
						!responseCliType.getString().isEmpty()) {
					// Only the first counted entry sets the LINA error index, and only while the
					// index is still -1; its id must parse as an integer. For example, counted
					// entries with ids 7 and 9 leave the index at 7.
					if (context.getLinaErrorIndex() == -1) {
					context.setLinaErrorIndex(Integer.parseInt(responseCliType.getId()));
					}
					// The map key is the entry's list position, not its id.
					errorDict.put(String.valueOf(i), responseCliType.getString());
					//Mark that lina master switching is happening
					if(responseCliType.toString().contains(lina_masterSwitch)){
						errorDict.put("SWITCH_TO_SLAVE", "TRUE");
					}
				}
			}
			//check if there are error messages in lina config response.
			if (errorDict.size() == 0) {
				logger.info("No errors detected in LINA Config response.");
				//no error in config response. LINA config succeeded.
				updateDeployContext(context);
				return response.getContent();
			}
			// LINA config failed. Update deploy context.
			context.setLinaConfigStatus("LINA_CONFIG_APPLY_FAILED");
			context.put("errorCode",FTDErrorsEnum.FTD_LN_001.getErrorCode());
			context.put("errorString", response.getContent() );
			
			updateDeployStatusMsgOnConfigXmlRespFailure(context, response.getContent());
			throw new Exception("Config Error response from LINA");
		}
	}

	/**
	 * Appends the reply after a newline to the existing LINA output and overwrites the log with a
	 * fixed rollback-failure line, whichever phase failed.
	 */
	private static void updateDeployStatusMsgOnConfigXmlRespFailure(DeploymentContext context, String linaOutput) {
		DeploymentStatus deploymentStatusMsg = context.getDeploymentStatusMsg();
		deploymentStatusMsg.setLog("Lina config ROLLBACK failure log");
		deploymentStatusMsg
				.setLinaOutput(deploymentStatusMsg.getLinaOutput() + "\n" + linaOutput);
	}

	/**
	 * Based on what phase you are in, this method appropriately updates deployment context
	 * with linaConfigStatus(LINA_CONFIG_APPLIED/LINA_CONFIG_COMMITTED) to indicate the current phase.
	 * @param context
	 */
	public static void updateDeployContext(DeploymentContext context) {
		// move Deploy sm from APPLIED -> COMMITTED.
		if (context.getLinaConfigStatus() != null
				&& context.getLinaConfigStatus().equals("LINA_CONFIG_APPLIED")) {
			// APPLIED steps to COMMITTED, and any other value, including null or
			// LINA_CONFIG_APPLY_FAILED, becomes APPLIED. So two successful replies in a row give
			// APPLIED and then COMMITTED, and a third goes back to APPLIED.
			context.setLinaConfigStatus("LINA_CONFIG_COMMITTED");
		} else {
			// in any other state mark the config as applied.
			context.setLinaConfigStatus("LINA_CONFIG_APPLIED");
		}
	}
	
	  /**
	   * Reads the type from the multi-device deploy table of the relocated policy DB, sanitizing
	   * the name before valueOf. A failed connect, a missing value, or a name that is not an enum
	   * constant all end in NORMAL_DEPLOYMENT.
	   */
	  public static String getDeploymentType(DeploymentContext context){
      	DeploymentDbHandler ddb = new DeploymentDbHandler();
      	EnumeratedDeploymentTypes deployType = null;
      	String dbName = Util.relocate(context.getPolicyDbPath());
      	try {
      		if (!ddb.connect( dbName )) {
      			throw new SQLException();
      		}
      		
      		try {
      			deployType = EnumeratedDeploymentTypes.valueOf(StringUtils.sanitize(ddb.getDeploymentTypeFromMultiDeviceDeployTable()));
      		} catch (Exception e) {
      			logger.warn("could not find deployType from DB. Falling back to NORMAL_DEPLOYMENT");
      		}
      			
      	} catch (Exception ex) {
      		ex.printStackTrace();
      	}
      	return deployType != null ? deployType.name() : "NORMAL_DEPLOYMENT";
      }
	
	/**
	 * Only the status string changes; nothing is sent or saved.
	 */
	public static void updateDeploymentAsFailed(DeploymentContext context)
	{
		context.setDeploymentStatus(DeploymentStatus.Status.FAILURE.toString());
	}

	
	/**
	 * Branches are tested in order and the first match wins. A combination that matches no branch
	 * returns null after an error log, so callers must handle a null name.
	 */
	public static String frameWorkflowName(DeploymentContext context) {
		String workFlowName = null;
		EnumeratedDeploymentModes deviceMode = context.getDeploymentMode();
		EnumeratedDeploymentTypes deploymentType = context.getDeploymentType();
		// DC_SKIP_APP_SYNC is read as an Integer, and only the value 1 selects the SKIP_APPSYNC
		// variants of the node-join workflows.
		Integer skipAppSync = (Integer) context.get("DC_SKIP_APP_SYNC");

		logger.info("Selecting workflow with deploymentMode = " + deviceMode
				+ ", deploymentType = " + deploymentType
                                + ", skipAppsync = "+ skipAppSync);
                // The ssp_config table check runs only when a policy DB path is set. A missing
                // path or a failed connect leaves hasSSPTable false, which only affects the
                // SSP_BECOME_HA_* branches.
                boolean hasSSPTable = false;
                String dbName =  context.getPolicyDbPath();
                if (dbName != null) {
                    dbName = Util.relocate(dbName);
                    logger.info("DBName to process : " + dbName);
                    DeploymentDbHandler dbHandler = new DeploymentDbHandler();
                    try {
                        if(dbHandler.connect(dbName) == false){
                            throw new SQLException();
                        }
                        if(dbHandler.doesTableExist("ssp_config")) {
                           hasSSPTable = true;
                           logger.info("Found ssp_config table");
                        }
                        else {
                            logger.info("Did not find ssp_config table");
                        }
                    }catch (Exception e) {
				        logger.error("Could not connect to dB: " +dbName+ " ",e);
                    } finally {
                        // Disconnect runs in finally, including after a failed connect.
                        dbHandler.disconnect();
                    }
                }

		if (deviceMode == EnumeratedDeploymentModes.SINGLE_DEVICE_MODE
				&& deploymentType == EnumeratedDeploymentTypes.NORMAL_DEPLOYMENT) {
			workFlowName = "STANDALONE_NORMAL";
		} else if (deviceMode == EnumeratedDeploymentModes.SINGLE_DEVICE_MODE
				&& deploymentType == EnumeratedDeploymentTypes.LINA_ONLY_DEPLOYMENT) {
			workFlowName = "STANDALONE_LINA_ONLY";
		} else if (deviceMode == EnumeratedDeploymentModes.HA_ACTIVE
				&& deploymentType == EnumeratedDeploymentTypes.LINA_ONLY_DEPLOYMENT) {
			workFlowName = "ACTIVE_LINA_ONLY";
		} else if (deviceMode == EnumeratedDeploymentModes.HA_STANDBY
				&& deploymentType == EnumeratedDeploymentTypes.LINA_ONLY_DEPLOYMENT) {
			workFlowName = "STANDBY_LINA_ONLY";
		} else if (deviceMode == EnumeratedDeploymentModes.HA_ACTIVE
				&& deploymentType == EnumeratedDeploymentTypes.NORMAL_DEPLOYMENT) {
			workFlowName = "ACTIVE_NORMAL";
		} else if (deviceMode == EnumeratedDeploymentModes.HA_ACTIVE
				&& deploymentType == EnumeratedDeploymentTypes.ROLLBACK_DEPLOYMENT) {
			// For HA rollbacks, Util.isKP() selects the KP-specific rollback workflow on both the
			// active and the standby.
			if (Util.isKP()) {
                            workFlowName = "ACTIVE_MANUAL_KP_ROLLBACK";
                        }
                        else {
                            workFlowName = "ACTIVE_MANUAL_ROLLBACK";
                        }
		} else if (deviceMode == EnumeratedDeploymentModes.HA_STANDBY
				&& deploymentType == EnumeratedDeploymentTypes.NORMAL_DEPLOYMENT) {
			workFlowName = "STANDBY_NORMAL";
		} else if (deviceMode == EnumeratedDeploymentModes.HA_STANDBY
				&& deploymentType == EnumeratedDeploymentTypes.ROLLBACK_DEPLOYMENT) {
			if (Util.isKP()) {
                            workFlowName = "STANDBY_MANUAL_KP_ROLLBACK";
                        }
                        else {
                            workFlowName = "STANDBY_MANUAL_ROLLBACK";
                        }
		} else if (deviceMode == EnumeratedDeploymentModes.SINGLE_DEVICE_MODE
                                && deploymentType == EnumeratedDeploymentTypes.SSP_ONLY_DEPLOY) {
			workFlowName = "STANDALONE_SSP_ONLY";
                } else if (deviceMode == EnumeratedDeploymentModes.SINGLE_DEVICE_MODE
                                && context.getDeploymentType() == EnumeratedDeploymentTypes.SSP_PLUS_FTD_DEPLOY) {
			workFlowName = "STANDALONE_SSP_PLUS_FTD";
                } else if (deviceMode == EnumeratedDeploymentModes.SINGLE_DEVICE_MODE
                                && Util.isKP() && HelperUtils.isOnBox() && hasSSPTable
                                && deploymentType == EnumeratedDeploymentTypes.BECOME_HA_PRIMARY) {
			// The SSP variant needs KP, on-box and the ssp_config table together. It is tested
			// before the plain BECOME_HA_PRIMARY branch, which would otherwise catch the same
			// type; for example, KP on-box without the table falls through to BECOME_HA_PRIMARY.
			workFlowName = "SSP_BECOME_HA_PRIMARY";
                } else if (deviceMode == EnumeratedDeploymentModes.SINGLE_DEVICE_MODE
                                && Util.isKP() && HelperUtils.isOnBox() && hasSSPTable
                                && deploymentType == EnumeratedDeploymentTypes.BECOME_HA_SECONDARY) {
			workFlowName = "SSP_BECOME_HA_SECONDARY";
                } else if (deviceMode == EnumeratedDeploymentModes.SINGLE_DEVICE_MODE
                                && deploymentType == EnumeratedDeploymentTypes.BECOME_HA_PRIMARY) {
			workFlowName = "BECOME_HA_PRIMARY";
                } else if (deviceMode == EnumeratedDeploymentModes.SINGLE_DEVICE_MODE
                                && deploymentType == EnumeratedDeploymentTypes.BECOME_HA_SECONDARY) {
			workFlowName = "BECOME_HA_SECONDARY";
		}else if (deviceMode == EnumeratedDeploymentModes.SINGLE_DEVICE_MODE
                		&& deploymentType == EnumeratedDeploymentTypes.FTD_BECOME_CLUSTER_PRIMARY) {
			// Becoming a cluster member is matched only in SINGLE_DEVICE_MODE, using the
			// FTD_BECOME_CLUSTER_* types.
			workFlowName = "WA_BECOME_CLUSTER_MASTER";
                } else if (deviceMode == EnumeratedDeploymentModes.SINGLE_DEVICE_MODE
                		&& deploymentType == EnumeratedDeploymentTypes.FTD_BECOME_CLUSTER_SECONDARY) {
			workFlowName = "WA_BECOME_CLUSTER_SLAVE";
		} else if (deviceMode == EnumeratedDeploymentModes.HA_ACTIVE
				&& deploymentType == EnumeratedDeploymentTypes.APP_SYNC_PROCESS) {
		        // The skip flag wins over KP: with DC_SKIP_APP_SYNC set to 1, the SKIP_APPSYNC
		        // workflow is chosen even on a KP device.
		        if(null != skipAppSync && skipAppSync.intValue() == 1) {
	                workFlowName = "ACTIVE_NODE_JOIN_SKIP_APPSYNC";
			}
			else if (Util.isKP()) {
	                workFlowName = "ACTIVE_NODE_JOIN_SSP";
			}
		        else {
			workFlowName = "ACTIVE_NODE_JOIN";
		        }
		} else if (deviceMode == EnumeratedDeploymentModes.HA_STANDBY
				&& deploymentType == EnumeratedDeploymentTypes.APP_SYNC_PROCESS) {
			if(null != skipAppSync && skipAppSync.intValue() == 1) {
	                workFlowName = "STANDBY_NODE_JOIN_SKIP_APPSYNC";
                        }
                        else if (Util.isKP()) {
	                workFlowName = "STANDBY_NODE_JOIN_SSP";
                        }
                        else {
			workFlowName = "STANDBY_NODE_JOIN";
                        }
		} else if (deviceMode == EnumeratedDeploymentModes.HA_ACTIVE
                                && deploymentType == EnumeratedDeploymentTypes.SSP_ONLY_DEPLOY) {
			workFlowName = "ACTIVE_SSP_ONLY";
		} else if (deviceMode == EnumeratedDeploymentModes.HA_STANDBY
                                && deploymentType == EnumeratedDeploymentTypes.SSP_ONLY_DEPLOY) {
			workFlowName = "STANDBY_SSP_ONLY";
		} else if (deviceMode == EnumeratedDeploymentModes.HA_ACTIVE
                                && deploymentType == EnumeratedDeploymentTypes.SSP_FTD_HA_DEPLOY) {
			workFlowName = "ACTIVE_SSP_PLUS_FTD";
		} else if (deviceMode == EnumeratedDeploymentModes.HA_STANDBY
                                && deploymentType == EnumeratedDeploymentTypes.SSP_FTD_HA_DEPLOY) {
			workFlowName = "STANDBY_SSP_PLUS_FTD";
		} else if (deviceMode == EnumeratedDeploymentModes.HA_ACTIVE
				&& (deploymentType == EnumeratedDeploymentTypes.BECOME_STAND_ALONE_FORCE || deploymentType == EnumeratedDeploymentTypes.BECOME_STAND_ALONE)) {
			// When breaking HA on the active with PEER_ALIVE present, the mere presence of
			// DC_STANDBY_DOSENT_SUPPORT_RSYNC_DURING_BREAK chooses the force path; only key
			// presence is tested, never the values.
			if (context.get("PEER_ALIVE") != null) {
                            if (context.get("DC_STANDBY_DOSENT_SUPPORT_RSYNC_DURING_BREAK") != null) {
                                //if peer is alive, then check by current STANDBY was supporting RSYNC during HA setup
                                // if not supporting we will take this force breakHA.
                                workFlowName = "ACTIVE_FORCE_BREAK_HA";
                            } else {
                                //if peer will supporting RSYNC during HA setup, go for normal break HA.
                                workFlowName = "ACTIVE_BREAK_HA";
                            }
                       } else {
                            //Peer is not alive. Take force break HA
                            workFlowName = "ACTIVE_FORCE_BREAK_HA"; 		     }
		} else if (deviceMode == EnumeratedDeploymentModes.HA_STANDBY
				&& (deploymentType == EnumeratedDeploymentTypes.BECOME_STAND_ALONE || deploymentType == EnumeratedDeploymentTypes.BECOME_STAND_ALONE_FORCE)) {
			// The standby uses one break workflow for both the normal and the force type.
			workFlowName = "STANDBY_BREAK_HA";
		} else if (deviceMode == EnumeratedDeploymentModes.SINGLE_DEVICE_MODE
				&& deploymentType == EnumeratedDeploymentTypes.BECOME_STAND_ALONE_FORCE) {
			// A single-device node with a force break gets its own workflow; a plain
			// BECOME_STAND_ALONE in single-device mode matches no branch and yields null.
			workFlowName = "FAILED_DISABLED_FORCE_BREAK_HA";
		} else if (deviceMode == EnumeratedDeploymentModes.CLUSTER_MASTER
				&& deploymentType == EnumeratedDeploymentTypes.NORMAL_DEPLOYMENT) {
			workFlowName = "MASTER_NORMAL";
		} else if (deviceMode == EnumeratedDeploymentModes.CLUSTER_MASTER
				&& deploymentType == EnumeratedDeploymentTypes.ROLLBACK_DEPLOYMENT) {
			workFlowName = "MASTER_MANUAL_ROLLBACK";
		} else if (deviceMode == EnumeratedDeploymentModes.CLUSTER_SLAVE
				&& deploymentType == EnumeratedDeploymentTypes.NORMAL_DEPLOYMENT) {
			workFlowName = "SLAVE_NORMAL";
		} else if (deviceMode == EnumeratedDeploymentModes.CLUSTER_SLAVE
				&& deploymentType == EnumeratedDeploymentTypes.ROLLBACK_DEPLOYMENT) {
			workFlowName = "SLAVE_MANUAL_ROLLBACK";
		} else if (deviceMode == EnumeratedDeploymentModes.CLUSTER_MASTER
				&& deploymentType == EnumeratedDeploymentTypes.LINA_ONLY_DEPLOYMENT) {
			workFlowName = "MASTER_LINA_ONLY";
		} else if (deviceMode == EnumeratedDeploymentModes.CLUSTER_SLAVE
				&& deploymentType == EnumeratedDeploymentTypes.LINA_ONLY_DEPLOYMENT) {
			workFlowName = "SLAVE_LINA_ONLY";
		} else if (deviceMode == EnumeratedDeploymentModes.SINGLE_DEVICE_MODE
				&& (deploymentType == EnumeratedDeploymentTypes.MANUAL_ROLLBACK || deploymentType == EnumeratedDeploymentTypes.ROLLBACK_DEPLOYMENT)) {
			// Standalone treats MANUAL_ROLLBACK and ROLLBACK_DEPLOYMENT alike.
			workFlowName = "STANDALONE_MANUAL_ROLLBACK";
		} else if (deviceMode == EnumeratedDeploymentModes.CLUSTER_MASTER
				&& deploymentType == EnumeratedDeploymentTypes.APP_SYNC_PROCESS) {
			//Skip appsync if flag is set during joining cluster
			if(null != skipAppSync && skipAppSync.intValue() == 1) {
	                        logger.info("Skipping AppSync for Cluster bootstrap");
				workFlowName = "MASTER_NODE_JOIN_SKIP_APPSYNC";
			}
			else {
			workFlowName = "MASTER_NODE_JOIN";
			}
                } else if (deviceMode == EnumeratedDeploymentModes.CLUSTER_SLAVE
                                && deploymentType == EnumeratedDeploymentTypes.APP_SYNC_PROCESS) {
			// Skip appsync if flag is set for join cluster 
			if(null != skipAppSync && skipAppSync.intValue() == 1) {
	                        workFlowName = "SLAVE_NODE_JOIN_SKIP_APPSYNC";
			}
			else {
			workFlowName = "SLAVE_NODE_JOIN";
			}
                }
		else {
			logger.error("Unable to pick workflow with deploymentMode = " + deviceMode
					+ ", deploymentType = " + deploymentType
		                      + ", skipAppsync = "+ skipAppSync);
		}
		logger.info("DeploymentHistory :Work Flow Name for transactionId " + context.getTransactionId() + " : " + workFlowName + ", deployment type : " + deploymentType);
		// Null is returned as is for unmatched combinations.
		return workFlowName;
	}


	/**
	 * Does nothing unless the deployment error file has text. When it does, the error, the
	 * optional progress message, the error code and the arguments are copied onto the passed
	 * status, which is returned as the same object.
	 */
	public static DeploymentStatus updateDeployStatusWithErrorInfo(
			Context context, DeploymentStatus deploymentStatusMessage) {

		String excep = StringUtils.readMessage(Constants.ERR_MSG_PATH);
		String progress = StringUtils.readMessage(Constants.PRG_MSG_PATH);
		StringBuilder sbLog = new StringBuilder();

		if (null != excep && !excep.isEmpty()) {
			HashMap<String, Object> progStatus = null;
			if (null != progress && !progress.isEmpty()) {
				progStatus = StringUtils.getHashFromError(progress);
			}

			sbLog.append("DeploymentException : " + excep + "\n");
			HashMap<String, Object> hm = StringUtils.getHashFromError(excep);

			// Expects the parsed error to hold status.error_message; the casts fail if the file
			// has another shape.
			String errorMessage = ((HashMap<String, Object>) hm.get("status"))
					.get("error_message").toString();
                        String progMessage = null;

			// The context's code and string only go into the log text; they are not set on the
			// message.
			String errorStringFromContext = " " + (String) context.get("errorCode") + " : "+ (String)context.get("errorString");

			logger.info("Error Code : Error String " + errorStringFromContext);
                        if (progStatus != null && !progStatus.isEmpty()) {
			   progMessage = (((HashMap<String, Object>) progStatus
					.get("status")).get("progress_message")).toString();
			}
			if (null != errorMessage && !errorMessage.isEmpty()) {
				if (null != progMessage && !progMessage.isEmpty()) {
					// A progress message is placed in front of the error, e.g. progress P and
					// error E give P, a newline, " E " and a newline.
					errorMessage = progMessage.concat("\n " + errorMessage + " \n");
				}
                                sbLog.append("errorString : " + errorStringFromContext + ":" +errorMessage+" \n");
                                deploymentStatusMessage.setErrorString(errorMessage);
                        }

                        // Code and arguments come from status.device_error; empty values are not
                        // set on the message, though the argument string is still built.
                        String errorCode = ((HashMap<String, Object>)((HashMap<String, Object>)hm.get("status")).get("device_error")).get("error_code").toString();
			if (null != errorCode && !errorCode.isEmpty()) {
                                sbLog.append("errorCode : " + errorCode +" \n");
				deploymentStatusMessage.setErrorCode(errorCode);
			}

                        List<HashMap<String, Object>> csmArgsList = (List<HashMap<String, Object>>)((HashMap<String, Object>)((HashMap<String, Object>)hm.get("status")).get("device_error")).get("csmArgsList");
                        String posArguments = StringUtils.getArgumentStringFromHash(csmArgsList).toString();
			if (null != posArguments && !posArguments.isEmpty()) {
                                sbLog.append("posArguments : " + posArguments + " \n");
				deploymentStatusMessage.setPosArguments(posArguments);
			}
			// The log is overwritten, not appended, with the lines gathered above.
			deploymentStatusMessage.setLog(sbLog.toString());
		}
		return deploymentStatusMessage;
	}


	/**
	 * On success the state file just saved is loaded again, and its runtime mode and LINA FSM
	 * state are copied into the context; on failure the context keeps its old mode.
	 */
	public static void determineDeviceVariablesAndDeployMode(DeploymentContext context)
			throws MessageHandlerException, TimeoutException, InterruptedException {
		Map<String, ParseOutput> parseOutputMap = determineDeviceVariables(context);
		if (updateHaStateFileAndContextObject(parseOutputMap, context)) {
			HaState haState = StateStore.getStateStoreInstance().loadHaState();	
			context.setDeploymentMode(haState.getRuntimeCdMode());
			context.setLinaNodeState(haState.getLinaFsmState());	
		} else {
			logger.error("updateHaStateFileAndContextObject returned failure.");
		}		
	}

	
	public static Map<String, ParseOutput> determineDeviceVariables(Context context)
			throws MessageHandlerException, TimeoutException, InterruptedException {
		// The standard set is failover, cluster info, checksum and firewall. A KP rollback adds
		// the monitor-interface and interface commands so
		// populateInterfaceDetailsInDeploymentContext can fill interface data.
		CdMessageHandler msgHandler = CdMessageTypes.LINA_SHOW_COMMAND.getCdMessageHandler();

                String[] INIT_COMMANDS = null;

		if (context instanceof DeploymentContext){
			DeploymentContext deploymentContext = (DeploymentContext)context;
			if (Util.isKP() && EnumeratedDeploymentTypes.ROLLBACK_DEPLOYMENT == deploymentContext.getDeploymentType()) {
 				INIT_COMMANDS = new String[]{"show failover", "show cluster info", "show checksum", "show firewall","show running-config all monitor-interface", "show interface | include ^Interface"};

			}else {
 				INIT_COMMANDS = new String[]{"show failover", "show cluster info", "show checksum", "show firewall"};
			}

		} else {
 			 INIT_COMMANDS = new String[]{"show failover", "show cluster info", "show checksum", "show firewall"};
		}

		// The command list is handed over in the context under SHOW_COMMANDS, the key the sibling
		// methods swap before each send.
		context.put("SHOW_COMMANDS", INIT_COMMANDS);
                Map<String, Object> showResponseMap = null;
		try {
			// The raw replies are also kept in the context under SHOW_COMMANDS_RESPONSE_MAP before
			// parsing.
			showResponseMap = msgHandler.sendCommandAndGetResponse(context,
					Constants.DEFAULT_CMD_TIMEOUT);
                        context.put("SHOW_COMMANDS_RESPONSE_MAP", showResponseMap);
                        //parse the commands
			return parseshowResponseMap(showResponseMap, context);
		} catch (ShowParserException e) {
			logger.error("Error while processing show commands", e);
			return null;
		} catch (MessageHandlerException | InterruptedException e) {
			logger.error("Error while sending show commands", e);
			throw e;
		}
	}


	/**
	 * Sends only the running-config FIPS command, also kept under SHOW_FIPS_MODE_COMMANDS, and
	 * returns the raw reply map without parsing it.
	 */
	public static Map<String, Object> determineCCModeEnabledDetails(Context context)
			throws MessageHandlerException, TimeoutException, InterruptedException {
		CdMessageHandler msgHandler = CdMessageTypes.LINA_SHOW_COMMAND.getCdMessageHandler();
		String[] SHOW_FIPS_MODE_COMMANDS = new String[] { Constants.SHOW_RUNNING_CONFIG_FIPS };
                // The earlier SHOW_COMMANDS list is put back only after a successful send. When
                // there was none, or when the send throws, the FIPS list stays under
                // SHOW_COMMANDS.
                boolean flag = false;
                Object linaShowCommandHelperShowCommands = context.get("SHOW_COMMANDS");
                if(null != linaShowCommandHelperShowCommands) {
                        flag = true;
                }
		context.put("SHOW_COMMANDS", SHOW_FIPS_MODE_COMMANDS);
		context.put("SHOW_FIPS_MODE_COMMANDS", SHOW_FIPS_MODE_COMMANDS);
		try {
			Map<String, Object> showResponseMap = msgHandler.sendCommandAndGetResponse(context,
					Constants.DEFAULT_CMD_TIMEOUT);
                        if(flag) {
			    context.put("SHOW_COMMANDS", linaShowCommandHelperShowCommands);
                        }
			return showResponseMap;
		} catch (MessageHandlerException | InterruptedException e) {
			logger.error("Error while sending show commands", e);
			throw e;
		}
	}


    /**
     * Sends only show running-config failover to lina.
     *
     * @param context
     * @throws MessageHandlerException
     * @throws TimeoutException
     * @throws InterruptedException
     */
    public static Map<String, Object> determineBreakLinaApplyFailure(Context context) throws MessageHandlerException,
            TimeoutException, InterruptedException {
        // Same save, send and restore pattern as determineCCModeEnabledDetails, but for the
        // running-config failover command, which is also kept under
        // SHOW_RUNNING_CONFIG_FAILOVER_COMMANDS; the raw reply map is returned.
        CdMessageHandler msgHandler = CdMessageTypes.LINA_SHOW_COMMAND.getCdMessageHandler();
        Map<String, Object> showResponseMap = null;
        String[] SHOW_RUNNING_CONFIG_COMMANDS = { Constants.SHOW_RUNNING_CONFIG_FAILOVER };
        boolean flag = false;

        // save copy of any previous commands in context object
        Object linaShowCommandHelperShowCommands = context.get("SHOW_COMMANDS");
        if (null != linaShowCommandHelperShowCommands) {
            flag = true;
        }
        context.put("SHOW_COMMANDS", SHOW_RUNNING_CONFIG_COMMANDS);
        context.put("SHOW_RUNNING_CONFIG_FAILOVER_COMMANDS", SHOW_RUNNING_CONFIG_COMMANDS);

        try {
            showResponseMap = msgHandler.sendCommandAndGetResponse(context, Constants.DEFAULT_CMD_TIMEOUT);

            // set back to old commands
            if (flag) {
                context.put("SHOW_COMMANDS", linaShowCommandHelperShowCommands);
            }
        } catch (MessageHandlerException | InterruptedException e) {
            logger.error("Error while sending show commands", e);
            throw e;
        }

        return showResponseMap;
    }


    /**
     * Each reply is parsed by the parser chosen for its command text and stored under the same
     * key, so the result keys are the exact command strings, e.g. "show failover". Each reply
     * value must be a String.
     */
    private static Map<String, ParseOutput> parseshowResponseMap(Map<String, Object> showResponseMap, Context context)
            throws ShowParserException {
        Map<String, ParseOutput> parseOutputMap = new HashMap<>();
        for (Map.Entry<String, Object> eachCliEntry : showResponseMap.entrySet()) {
            String cli = eachCliEntry.getKey();
            ShowParser showParser = ShowParser.getParser(cli);
            parseOutputMap.put(cli, showParser.parse((String) eachCliEntry.getValue()));
        }
        return parseOutputMap;
    }


    /**
     * Populates and updates HA-state file and context.
     *
     * @param parseOutputMap
     *            map containing result of "show failover" and "show cluster info" or one of them
     * @param context
     * @throws TimeoutException
     * @throws InterruptedException
     */
    @SuppressWarnings("boxing")
    public static boolean updateHaStateFileAndContextObject(Map<String, ParseOutput> parseOutputMap,
            Context context) throws MessageHandlerException, TimeoutException, InterruptedException {
        // A null map means the show commands could not be parsed, so nothing is saved and false is
        // returned.
        if (null == parseOutputMap) {
            logger.error("COMMANDS RESPONSE MAP is null");
            return false;
        }

        // A missing HA state is replaced by a new one, so a first-time setup still gets a file.
        HaState haState = refreshAndGetHAStateInfo();
        if (null == haState) {
            haState = new HaState();
        }

        // The failover and cluster-info entries are both read without checks, so the map must hold
        // both. Failover being On takes priority over clustering.
        ShowFailoverOutput showFailoverOutput = (ShowFailoverOutput) parseOutputMap.get("show failover");
        ShowClusterInfoOutput showClusterInfoOutput = (ShowClusterInfoOutput) parseOutputMap
                .get("show cluster info");

        if (showFailoverOutput.getFailoverStatus().equals("On")
                || showClusterInfoOutput.isClusteringOn()) {
            if (showFailoverOutput.getFailoverStatus().equals("On")) {
                logger.info("Updating HA-statefile and DeploymentContext for this HA-setup");

                String thisNodeStatus = "", otherNodeStatus = "";
                NodeDetails thisNodeDetails = new NodeDetails();
                NodeDetails mateNodeDetails = new NodeDetails();

                if (showFailoverOutput.getThisNodeInfo() != null) {
                    thisNodeStatus = showFailoverOutput.getThisNodeInfo().getNodeStatus();
                }
                logger.info("HA Node state : this Node Status:" + thisNodeStatus);

                if (showFailoverOutput.getMateNodeInfo() != null) {
                    otherNodeStatus = showFailoverOutput.getMateNodeInfo().getNodeStatus();
                }
                logger.info("HA Node state : other Node Status:" + otherNodeStatus);

                // The pair name defaults to NGFW_HA_PAIR only when it is unset or empty; an
                // existing name is kept.
                if ((null == haState.getPairName()) || (haState.getPairName().equals(""))) {
                    haState.setPairName("NGFW_HA_PAIR");
                }
                if (showFailoverOutput.getThisNodeInfo().getNodeSerialNum() != null) {
                    logger.info("Node serialnumber is[" + showFailoverOutput.getThisNodeInfo().getNodeSerialNum()
                            + "]");
                    context.put("NODE_SERIAL_NUMBER", showFailoverOutput.getThisNodeInfo().getNodeSerialNum());
                    thisNodeDetails.setNodeSerialNum(showFailoverOutput.getThisNodeInfo().getNodeSerialNum());
                    // update the serial number only once
                    if (null == haState.getSerialNumber()) {
                        // The first serial number stored in the HA state is kept on later calls.
                        haState.setSerialNumber(showFailoverOutput.getThisNodeInfo().getNodeSerialNum());
                    }
                }
                if (showFailoverOutput.getMateNodeInfo().getNodeSerialNum() != null) {
                    mateNodeDetails.setNodeSerialNum(showFailoverOutput.getMateNodeInfo().getNodeSerialNum());
                }
                // Any status other than Active is treated as standby, both in the state file and
                // in this node's row.
                if (showFailoverOutput.getThisNodeInfo().getNodeStatus().equals("Active")) {
                    /* this node is active */
                    haState.setLinaFsmState(HaNodeState.HA_STATE_ACTIVE);
                    haState.setRuntimeCdMode(EnumeratedDeploymentModes.HA_ACTIVE);
                    thisNodeDetails.setMaster(true);
                    thisNodeDetails.setNodeState(EnumeratedDeploymentModes.HA_ACTIVE.toString());
                } else {
                    haState.setLinaFsmState(HaNodeState.HA_STATE_STANDBY);
                    haState.setRuntimeCdMode(EnumeratedDeploymentModes.HA_STANDBY);
                    thisNodeDetails.setMaster(false);
                    thisNodeDetails.setNodeState(EnumeratedDeploymentModes.HA_STANDBY.toString());
                }

                if (showFailoverOutput.getMateNodeInfo().getNodeStatus().equals("Active")) {
                    mateNodeDetails.setMaster(true);
                    mateNodeDetails.setNodeState(EnumeratedDeploymentModes.HA_ACTIVE.toString());
                } else {
                    mateNodeDetails.setMaster(false);
                    mateNodeDetails.setNodeState(EnumeratedDeploymentModes.HA_STANDBY.toString());
                }

                /* update node id and cclIp */
                if (showFailoverOutput.getThisNodeInfo().getNodeRole()
                        .equals("Primary")) {
                    // Primary is always node 0 and secondary node 1, and the CCL address comes
                    // from the fixed role-to-peer-IP map.
                    haState.setNodeRole(HaState.HA_NODE_ROLE.PRIMARY);
                    haState.setNodeId(0);
                    thisNodeDetails.setNodeId(0);
                    thisNodeDetails.setCclIp(Constants.MY_ROLE_TO_RSYNC_PEER_IP_MAP
                            .get(HaState.HA_NODE_ROLE.PRIMARY.toString()));
                    thisNodeDetails.setNodeName(HaState.HA_NODE_ROLE.PRIMARY.toString());

                    // Save the node id of the node that is active/master
                    if (showFailoverOutput.getThisNodeInfo().getNodeStatus().equals("Active")) {
                        // The master id is that of the active node: a primary that is active gives
                        // 0 and a standby primary gives 1; on the secondary, active gives 1 and
                        // standby gives 0.
                        context.put("DC_MASTER_NODE_ID", 0);
                    } else {
                        context.put("DC_MASTER_NODE_ID", 1);
                    }
                } else {
                    haState.setNodeRole(HaState.HA_NODE_ROLE.SECONDARY);
                    haState.setNodeId(1);
                    thisNodeDetails.setNodeId(1);
                    thisNodeDetails.setCclIp(Constants.MY_ROLE_TO_RSYNC_PEER_IP_MAP.get(HaState.HA_NODE_ROLE.SECONDARY
                            .toString()));
                    thisNodeDetails.setNodeName(HaState.HA_NODE_ROLE.SECONDARY.toString());

                    // Save the node id of the node that is active/master
                    if (showFailoverOutput.getThisNodeInfo().getNodeStatus().equals("Active")) {
                        context.put("DC_MASTER_NODE_ID", 1);
                    } else {
                        context.put("DC_MASTER_NODE_ID", 0);
                    }
                }

                // The mate gets id 0 or 1 from its own reported role, independently of this node's
                // role.
                if (showFailoverOutput.getMateNodeInfo().getNodeRole()
                        .equals("Primary")) {
                    mateNodeDetails.setNodeId(0);
                    mateNodeDetails.setCclIp(Constants.MY_ROLE_TO_RSYNC_PEER_IP_MAP
                            .get(HaState.HA_NODE_ROLE.PRIMARY.toString()));
                    mateNodeDetails.setNodeName(HaState.HA_NODE_ROLE.PRIMARY.toString());
                } else {
                    mateNodeDetails.setNodeId(1);
                    mateNodeDetails.setCclIp(Constants.MY_ROLE_TO_RSYNC_PEER_IP_MAP.get(HaState.HA_NODE_ROLE.SECONDARY
                            .toString()));
                    mateNodeDetails.setNodeName(HaState.HA_NODE_ROLE.SECONDARY.toString());
                }

                // Adds an app-sync event to the context when either node reports App Sync.
                updateContextWithPeerAppSyncEvent(context, showFailoverOutput);

                thisNodeDetails.setClusterName(haState.getPairName());
                mateNodeDetails.setClusterName(haState.getPairName());

                try {
                    // This node's version is read from the device; a read failure leaves it unset,
                    // but the row is still saved.
                    thisNodeDetails.setDeviceVersion(Util.getDeviceSoftwareVersion());
                } catch (IOException e) {
                    logger.error("Failed to fetch current device software version");
                }
                // The mate's version comes from the rows already stored, which are read before
                // saveNodeDetailsForHa replaces them.
                Map<Integer, String> nodeIdToDevVerMap = NodeDetailsDBHandler.getInstance().fetchNodeIdToDevVerMap();
                if (nodeIdToDevVerMap != null && nodeIdToDevVerMap.get(mateNodeDetails.getNodeId()) != null) {
                    mateNodeDetails.setDeviceVersion(nodeIdToDevVerMap.get(mateNodeDetails.getNodeId()));
                }

                // Both rows are written before the HA state file is saved at the end of the
                // method.
                saveNodeDetailsForHa(context, thisNodeDetails, mateNodeDetails);

            } else {
                /*
                 * When there is no valid information about cluster nodes from "show cluster info",
                 * keep retrying it until it is valid.
                 */
                while (!showClusterInfoOutput.isValidInfo()) {
                    logger.info("Checking if show cluster info output is valid : " + showClusterInfoOutput.isValidInfo());
                    try {
                        logger.info("Waiting to re-trigger show cluster info");
                        // Polls every 30 seconds, with no retry limit, until cluster info is
                        // valid. A null reparse keeps the previous output and loops again, and
                        // because the sleep's exception is only logged, an interrupt does not end
                        // the loop.
                        Thread.sleep(30000);
                    } catch (Exception e) {
                        logger.error("Unable to wait for valid show cluster info");
                    }

                    // Each round sends the full show command set again and stores a new
                    // SHOW_COMMANDS_RESPONSE_MAP in the context as a side effect.
                    Map<String, ParseOutput> updatedParseOutputMap = determineDeviceVariables(context);
                    if (null != updatedParseOutputMap) {
                        showClusterInfoOutput = (ShowClusterInfoOutput) updatedParseOutputMap
                                .get("show cluster info");
                    } else {
                        logger.info("Retrying for valid show cluster info");
                    }
                }

                logger.info("Updating HA_STATE file and DeploymentContext for this Cluster-setup");
                // Node rows are saved before the HA state is updated; the master id and the
                // master's CCL address are then stored in the context.
                saveNodeDetailsForCluster(context, showClusterInfoOutput);

                updateHaStateForCluster(haState, showClusterInfoOutput);
                // The master node id must be numeric text, or parseInt throws.
                context.put("DC_MASTER_NODE_ID", Integer.parseInt(showClusterInfoOutput.getMasterNodeId()));
                updateContextWithCclTapNLPIPOfMaster(context, showClusterInfoOutput.getMasterCclIp());
                updateContextWithPeerAppSyncEvent(context, showClusterInfoOutput);
            }
        } else {
            /* standalone device */
            logger.info("Updating HA-statefile and DeploymentContext for this standalone device");
            // No failover and no clustering: standalone values are set, and NODE_ID is set to 255.
            haState.setHaBootstrapState(HaState.HA_BOOTSTRAP_STATE.STANDALONE);
            haState.setLinaFsmState(HaNodeState.HA_STATE_DISABLED);
            haState.setNodeRole(HaState.HA_NODE_ROLE.STANDALONE);
            haState.setPairName("NGFW_STANDALONE");
            haState.setRuntimeCdMode(EnumeratedDeploymentModes.SINGLE_DEVICE_MODE);
            context.put("NODE_ID", 255);
        }

        // The context receives the HA state object before the save, so a failed save still leaves
        // the context updated.
        context.put(StateStore.HA_STATE, haState);
        if (context instanceof DeploymentContext) {
            // Interface details go only into a DeploymentContext.
            populateInterfaceDetailsInDeploymentContext(context, parseOutputMap);
        }

        // The return value is the state store's save result.
        return StateStore.getStateStoreInstance().saveHaState(haState);
    }


    private static void populateInterfaceDetailsInDeploymentContext(Context context,
            Map<String, ParseOutput> parseOutputMap) {
        DeploymentContext deploymentContext = (DeploymentContext) context;
        // Both interface entries exist only when the KP rollback command set was sent; otherwise
        // the context is left as it was.
        if (parseOutputMap.containsKey("show running-config all monitor-interface")
                && parseOutputMap.containsKey("show interface | include ^Interface")) {
            deploymentContext.setShowIpAddrOutput((ShowIpAddrOutput) parseOutputMap
                    .get("show interface | include ^Interface"));
            deploymentContext.setShowRunMonitorIntfOutput((ShowRunMonitorIntfOutput) parseOutputMap
                    .get("show running-config all monitor-interface"));
        }
    }


    private static void updateContextWithCclTapNLPIPOfMaster(Context ctx, String masterCclIp) {
        // Stores the address that frameCclTapNLPIP derives from the master's CCL IP, not the raw
        // IP.
        String CclTapNlpIpOfMaster = HelperUtils.frameCclTapNLPIP(masterCclIp);
        ctx.put("DC_MASTER_CCL_IP", CclTapNlpIpOfMaster);
    }


    /**
     * Updates the HA state from the unit state of this node in the cluster.
     *
     * @param haState
     * @param showClusterInfoOutput
     */
    private static void updateHaStateForCluster(HaState haState, ShowClusterInfoOutput showClusterInfoOutput) {
        // The pair name takes the cluster name only when no pair name is set.
        if (null == haState.getPairName()) {
            haState.setPairName(showClusterInfoOutput.getClusterName());
        }
        // The node id comes from this unit's id text, e.g. "3" gives 3.
        haState.setNodeId(Integer.parseInt(showClusterInfoOutput.getThisNodeId()));
        haState.setHaBootstrapState(HaState.HA_BOOTSTRAP_STATE.CLUSTER_PAIRED);

        Map<String, ClusterNodeInfo> clusterNodeInfoMap = showClusterInfoOutput.getNodeIdToInfoMap();
        // If this node is absent from the parsed map, only the pair name, node id and bootstrap
        // state change.
        if (null != clusterNodeInfoMap && clusterNodeInfoMap.containsKey(showClusterInfoOutput.getThisNodeId())) {
            ClusterNodeInfo thisNodeInfo = clusterNodeInfoMap.get(showClusterInfoOutput.getThisNodeId());
            String thisUnitState = thisNodeInfo.getUnitState();
            // @formatter:off
            if (thisUnitState.equalsIgnoreCase("MASTER")) {
                // The unit state sets FSM state, role and mode, matched ignoring case. MASTER
                // gives active primary master and SLAVE gives standby secondary slave. SLAVE_COLD
                // or SLAVE_APP_SYNC gives the app-sync standby, and SLAVE_CONFIG, SLAVE_FILESYS or
                // SLAVE_BULK_SYNC gives the config standby. Any other state leaves those three
                // fields as they were, but the serial number is still updated.
                haState.setLinaFsmState(HaNodeState.HA_STATE_ACTIVE);
                haState.setNodeRole(HaState.HA_NODE_ROLE.PRIMARY);
                haState.setRuntimeCdMode(EnumeratedDeploymentModes.CLUSTER_MASTER);
            } else if (thisUnitState.equalsIgnoreCase("SLAVE")) {
                haState.setLinaFsmState(HaNodeState.HA_STATE_STANDBY);
                haState.setNodeRole(HaState.HA_NODE_ROLE.SECONDARY);
                haState.setRuntimeCdMode(EnumeratedDeploymentModes.CLUSTER_SLAVE);
            } else if (thisUnitState.equalsIgnoreCase("SLAVE_COLD")
                    || thisUnitState.equalsIgnoreCase("SLAVE_APP_SYNC")) {
                haState.setLinaFsmState(HaNodeState.HA_STATE_STANDBY_APPSYNC);
                haState.setNodeRole(HaState.HA_NODE_ROLE.SECONDARY);
                haState.setRuntimeCdMode(EnumeratedDeploymentModes.CLUSTER_SLAVE);
            } else if (thisUnitState.equalsIgnoreCase("SLAVE_CONFIG")
                    || thisUnitState.equalsIgnoreCase("SLAVE_FILESYS")
                    || thisUnitState.equalsIgnoreCase("SLAVE_BULK_SYNC")) {
                haState.setLinaFsmState(HaNodeState.HA_STATE_STANDBY_CONFIG);
                haState.setNodeRole(HaState.HA_NODE_ROLE.SECONDARY);
                haState.setRuntimeCdMode(EnumeratedDeploymentModes.CLUSTER_SLAVE);
            }
            // @formatter:on
            haState.setSerialNumber(thisNodeInfo.getNodeSerialNumber());
        }
    }


    /**
     * Saves the records to nodeDetails table
     *
     * @param context
     * @param thisNodeDetails
     * @param mateNodeDetails
     */

    public static void saveNodeDetailsForHa(Context context, NodeDetails thisNodeDetails, NodeDetails mateNodeDetails) {
        // Writes exactly two rows in one call, this node first and then the mate.
        List<NodeDetails> nodeDetailsList = new ArrayList<>();
        nodeDetailsList.add(thisNodeDetails);
        nodeDetailsList.add(mateNodeDetails);
        NodeDetailsDBHandler.getInstance().updateNodeDetailsTbl(nodeDetailsList);
    }


    public static void saveNodeDetailsForCluster(Context context, ShowClusterInfoOutput showClusterInfoOutput) {
        // The version map is read before the table is touched, so other nodes' stored versions
        // carry over into the new rows. A null context or output purges every row instead of
        // updating.
        Map<Integer, String> nodeIdToDevVerMap = NodeDetailsDBHandler.getInstance().fetchNodeIdToDevVerMap();
        if (null == context || null == showClusterInfoOutput) {
            logger.info("updateNodeDetailsForClusterNodes is invoked with context : " + context
                    + " and showClusterInfoOutput : " + showClusterInfoOutput);
            logger.info("Purging old records in nodeDetails tbl");
            NodeDetailsDBHandler.getInstance().deleteAllNodeDetails();
        } else {
            List<NodeDetails> allNodeDetails = getNodeDetailsOfCluster(showClusterInfoOutput, nodeIdToDevVerMap);
            NodeDetailsDBHandler.getInstance().updateNodeDetailsTbl(allNodeDetails);
        }
    }


    private static List<NodeDetails> getNodeDetailsOfCluster(ShowClusterInfoOutput showClusterInfoOutput,
            Map<Integer, String> nodeIdToDevVerMap) {
        // Builds one row per unit in the parsed map; an empty or missing map gives an empty list.
        List<NodeDetails> nodeDetailsList = new ArrayList<>();
        if (null != showClusterInfoOutput.getNodeIdToInfoMap()
                && !showClusterInfoOutput.getNodeIdToInfoMap().isEmpty()) {
            for (Map.Entry<String, ClusterNodeInfo> nodeInfoMapEntry : showClusterInfoOutput.getNodeIdToInfoMap()
                    .entrySet()) {
                ClusterNodeInfo eachNodeInfo = nodeInfoMapEntry.getValue();
                NodeDetails eachNodeDetails = new NodeDetails();

                // The unit id must be numeric text.
                Integer nodeId = Integer.parseInt(eachNodeInfo.getUnitId());
                eachNodeDetails.setNodeId(nodeId);
                eachNodeDetails.setNodeName(eachNodeInfo.getUnitName());
                eachNodeDetails.setNodeState(eachNodeInfo.getUnitState());
                eachNodeDetails.setNodeSerialNum(eachNodeInfo.getNodeSerialNumber());
                eachNodeDetails.setCclIp(HelperUtils.frameCclTapNLPIP((eachNodeInfo.getNodeCclIP())));
                // The master flag compares the unit id text with the master id, ignoring case.
                eachNodeDetails.setMaster(eachNodeInfo.getUnitId()
                        .equalsIgnoreCase(showClusterInfoOutput.getMasterNodeId()));
                eachNodeDetails.setClusterName(showClusterInfoOutput.getClusterName());
                // This node reads its version from the device, while every other node keeps the
                // version stored earlier, if there is one.
                if (nodeId == Integer.parseInt(showClusterInfoOutput.getThisNodeId())) {
                    try {
                        eachNodeDetails.setDeviceVersion(Util.getDeviceSoftwareVersion());
                    } catch (IOException e) {
                        logger.error("Failed to fetch current device software version");
                    }
                } else if (nodeIdToDevVerMap != null && nodeIdToDevVerMap.get(nodeId) != null) {
                    eachNodeDetails.setDeviceVersion(nodeIdToDevVerMap.get(nodeId));
                }
                nodeDetailsList.add(eachNodeDetails);
            }
        }
        return nodeDetailsList;
    }


    /**
     * Marks this device as standalone in the HA state and the context, then saves the HA state.
     */
    public static boolean updateHaStateFileOnBreak(DeploymentContext context) {
        // Sets the same standalone values as updateHaStateFileAndContextObject and also sets the
        // context's deployment mode. The current HA state must exist, since it is modified in
        // place.
        HaState haState = refreshAndGetHAStateInfo();
        haState.setHaBootstrapState(HaState.HA_BOOTSTRAP_STATE.STANDALONE);
        haState.setLinaFsmState(HaNodeState.HA_STATE_DISABLED);
        haState.setNodeRole(HaState.HA_NODE_ROLE.STANDALONE);
        haState.setPairName("NGFW_STANDALONE");
        haState.setRuntimeCdMode(EnumeratedDeploymentModes.SINGLE_DEVICE_MODE);

        context.put("NODE_ID", 255);
        context.put(StateStore.HA_STATE, haState);
        context.setDeploymentMode(haState.getRuntimeCdMode());

        return StateStore.getStateStoreInstance().saveHaState(haState);
    }


    /**
     * The peer is checked before this node, so if both report App Sync the event names the peer.
     */
    private static void updateContextWithPeerAppSyncEvent(Context context, ShowFailoverOutput showFailoverOutput) {
        HaNodeInfo thisNodeInfo = showFailoverOutput.getThisNodeInfo();
        HaNodeInfo otherNodeInfo = showFailoverOutput.getMateNodeInfo();
        String peerLinaStatus = otherNodeInfo.getNodeStatus();
        String currentNodeLinaStatus = thisNodeInfo.getNodeStatus();
        MessageType appSyncMsg = null;

        if ("App Sync".equalsIgnoreCase(peerLinaStatus)) {
            appSyncMsg = formAppSyncEvent (otherNodeInfo);
        } else if ("App Sync".equalsIgnoreCase(currentNodeLinaStatus)) {
            appSyncMsg = formAppSyncEvent (thisNodeInfo);
        }
        if (null != appSyncMsg) {
            context.put("APP_SYNC_NS", appSyncMsg);
        }
    }


    private static void updateContextWithPeerAppSyncEvent(Context context,
            ShowClusterInfoOutput showClusterInfoOutput) {
        // Gathers the nodes other than this one and the master. If this node is in SLAVE_APP_SYNC
        // while the master is MASTER, the event names this node. If this node is MASTER, the event
        // names the first other node found in SLAVE_APP_SYNC, in map key order.
        Map<String, ClusterNodeInfo> clusterNodeInfoMap = showClusterInfoOutput.getNodeIdToInfoMap();
        // This node and the master must both be in the map, since their unit states are read
        // directly.
        ClusterNodeInfo thisNodeInfo = clusterNodeInfoMap.get(showClusterInfoOutput.getThisNodeId());
        ClusterNodeInfo masterNodeInfo = clusterNodeInfoMap.get(showClusterInfoOutput.getMasterNodeId());
        List<ClusterNodeInfo> otherNodesInfo = new ArrayList<>();
        for (String node : clusterNodeInfoMap.keySet()) {
            if (!node.equals(showClusterInfoOutput.getThisNodeId())
                    && !node.equals(showClusterInfoOutput.getMasterNodeId())) {
                otherNodesInfo.add(clusterNodeInfoMap.get(node));
            }
        }
        String masterLinaStatus = masterNodeInfo.getUnitState();
        String currentNodeLinaStatus = thisNodeInfo.getUnitState();
        MessageType appSyncMsg = null;

        if ("SLAVE_APP_SYNC".equalsIgnoreCase(currentNodeLinaStatus)
                && "MASTER".equalsIgnoreCase(masterLinaStatus)) {
            appSyncMsg = formAppSyncEvent(thisNodeInfo);
            logger.info("This node is in " + currentNodeLinaStatus + " State - updating context with app sync event");
        } else if ("MASTER".equalsIgnoreCase(currentNodeLinaStatus)) {
            for (ClusterNodeInfo otherNodeInfo : otherNodesInfo) {
                String otherNodeLinaStatus = otherNodeInfo.getUnitState();
                if ("SLAVE_APP_SYNC".equalsIgnoreCase(otherNodeLinaStatus)) {
                    appSyncMsg = formAppSyncEvent(otherNodeInfo);
                    logger.info("This node is in " + currentNodeLinaStatus + " State and observed node id : "
                            + otherNodeInfo.getUnitId() + " in " + otherNodeLinaStatus
                            + " - updating context with peer app sync event");
                    // Only one node's event is kept per call.
                    break;
                }
            }
        } else {
            logger.info("This node is in " + currentNodeLinaStatus
                    + " State - Not updating context with self/peer app sync event");
        }
        if (null != appSyncMsg) {
            context.put("APP_SYNC_NS", appSyncMsg);
        }
    }


    /**
     * Builds a Cluster-Node-State-Event with the app-sync standby state and the node's id. Its
     * content is the marshalled clustering message without its wrapper tags, the same form
     * prepareAndSendClusteringMessage produces.
     */
    private static MessageType formAppSyncEvent (HaNodeInfo appSyncNodeInfo) {
        // Generate clustering message type
        ClusteringMessage appSyncClusteringMsg = HelperUtils
                .getClusteringMessage(HaNodeState.HA_STATE_STANDBY_APPSYNC, appSyncNodeInfo.getNodeId());
        MessageType appSyncMsg = new MessageType();
        appSyncMsg.setName("Cluster-Node-State-Event");
        String nodeStatusContent = StringUtils.stripClusteringTags(JibxXMLUtility.marshallMessage(appSyncClusteringMsg));
        appSyncMsg.setContent(nodeStatusContent);
        return appSyncMsg;
    }


    /**
     * Same as the HaNodeInfo form, except that the node id is parsed from the unit id text.
     */
    private static MessageType formAppSyncEvent (ClusterNodeInfo appSyncNodeInfo) {
        // Generate clustering message type
        ClusteringMessage appSyncClusteringMsg = HelperUtils.getClusteringMessage(HaNodeState.HA_STATE_STANDBY_APPSYNC,
                Integer.parseInt(appSyncNodeInfo.getUnitId()));
        MessageType appSyncMsg = new MessageType();
        appSyncMsg.setName("Cluster-Node-State-Event");
        String nodeStatusContent = StringUtils.stripClusteringTags(JibxXMLUtility.marshallMessage(appSyncClusteringMsg));
        appSyncMsg.setContent(nodeStatusContent);
        return appSyncMsg;
    }


    private static AddressType getAddressType(Integer nodeId, Integer clientId) {
        AddressType linaAddressType = new AddressType();
        linaAddressType.setClientId(clientId);
        linaAddressType.setNodeId(nodeId);
        return linaAddressType;
    }


    /**
     * Rejects the start message through the upstream communicator with the given log text.
     */
    public static void sendFailureStatusToCCM (String rejectionLogMessage, StartDeployment startDeploymentMessage) {
        getMsgRouter().getCcmCommunicator().rejectStartDeploymentMessageFromUM(startDeploymentMessage,
                rejectionLogMessage);
    }


    /**
     * Returns null when no record exists; the type name stored in the record must match an enum
     * constant.
     */
    public static DeploymentContext fetchLatestDeploymentContext() {
        DeploymentContextRecord contextRecord = DeploymentContextDBHandler.getInstance()
                .fetchLatestDeploymentContext();
        DeploymentContext context = null;
        if (contextRecord != null) {
            context = DeploymentContextDBHandler.getInstance().fetchDeploymentContextFromRecord(
                    contextRecord.getTransactionId(), contextRecord.getSequenceId(),
                    EnumeratedDeploymentTypes.valueOf(contextRecord.getDeploymentType()));
        }
        return context;
    }


    /**
     * Maps numeric cluster state codes: 1 master, 2 and 255 disabled, 3 slave, 4 slave app sync, 5
     * slave config, 6 slave failed, 7 general failure. Any other code is logged and yields null,
     * so callers must handle null.
     */
    public static NodeStatus.State getNodeStateFromState(int state) {
        NodeStatus.State nodeState;
        switch (state) {
            case 1:
                nodeState = NodeStatus.State.CLUSTER_STATE_MASTER;
                break;
            case 2:
                nodeState = NodeStatus.State.CLUSTER_STATE_DISABLED;
                break;
            case 3:
                nodeState = NodeStatus.State.CLUSTER_STATE_SLAVE;
                break;
            case 4:
                nodeState = NodeStatus.State.CLUSTER_STATE_SLAVE_APPSYNC;
                break;
            case 5:
                nodeState = NodeStatus.State.CLUSTER_STATE_SLAVE_CONFIG;
                break;
            case 6:
                nodeState = NodeStatus.State.CLUSTER_STATE_SLAVE_FAILED;
                break;
            case 7:
                nodeState = NodeStatus.State.CLUSTER_STATE_GENERAL_FAILURE;
                break;
            case 255:
                nodeState = NodeStatus.State.CLUSTER_STATE_DISABLED;
                break;
            default:
                logger.error("Unknown state received from Lina as a part of CLUSTER_NODE_STATE_EVENT");
                return null;
        }
        return nodeState;
    }


    public static boolean clusterAppConfApplyStatusSend(DeploymentContext context) {
        // Only standby or slave nodes send; every other mode returns true without sending. Success
        // needs a non-null reply with no error entry and a delivery status of 1, and any exception
        // returns false.
        if ((context.getDeploymentMode() == EnumeratedDeploymentModes.HA_STANDBY)
                || (context.getDeploymentMode() == EnumeratedDeploymentModes.CLUSTER_SLAVE)) {
            Map<String, Object> clusterAppConfApplyStatusResponseMap = null;
            ClusterAppConfApplyStatusHandler clusterAppConfApplyStatusMsgHandler = (ClusterAppConfApplyStatusHandler) CdMessageTypes.CLUSTER_APP_CONF_APPLY_STATUS
                    .getCdMessageHandler();
            try {
                clusterAppConfApplyStatusResponseMap = clusterAppConfApplyStatusMsgHandler
                        .sendCommandAndGetResponse(context, Constants.DEFAULT_CMD_TIMEOUT);
            } catch (Exception e) {
                logger.error("Error while sending cluster-app-conf-apply-status ", e);
                return false;
            }
            if (clusterAppConfApplyStatusResponseMap == null
                    || clusterAppConfApplyStatusResponseMap.get("error") != null
                    || ((Integer) clusterAppConfApplyStatusResponseMap
                            .get("ClusterMsgDeliveryConfirmationStatus")) != 1) {
                logger.error("Failed to send cluster-app-conf-apply-status");
                return false;
            }
        }
        return true;
    }


    /**
     * A missing version on either side, or an unreadable version file, disallows app sync;
     * otherwise StringUtils.isAppSyncAllowed compares the trimmed versions. The result is true
     * when sync is allowed, not when a mismatch exists.
     */
    public static boolean checkSoftwareVersionMismatch(String deviceVersionOfPeer) {
        boolean appSyncAllowed = true;

        try {
            String thisDeviceVersion = Util.getDeviceSoftwareVersion();

            if (deviceVersionOfPeer == null || thisDeviceVersion == null) {
                logger.info("Device version check failed thisDeviceVersion:" + thisDeviceVersion
                        + " deviceVersionOfPeer:" + deviceVersionOfPeer);
                appSyncAllowed = false;
            } else {
                logger.debug(" This device software version: " + thisDeviceVersion);
                logger.debug(" Device software version of the peer: " + deviceVersionOfPeer);
                appSyncAllowed = StringUtils
                        .isAppSyncAllowed(thisDeviceVersion.trim(), deviceVersionOfPeer.trim());
                if (appSyncAllowed) {
                    logger.debug(
                            "No software version mismatch detected. Continuing with App-sync to secondary nodes");
                } else {
                    logger.error(
                            "Skipping Sensor Configuration sync to secondary nodes since there is software version mismatch between two devices. "
                            + "Only Lina Configuration sync would be attempted at this point");
                }
            }
        } catch (IOException ex) {
            logger.error("Unable to load the IMS Config file to read the Device Software Version " + ex.getMessage());
            appSyncAllowed = false;
        }
        return appSyncAllowed;
    }


    /**
     * The hold type and optional app-sync timeout travel to the handler as context keys, and the
     * type must come back echoed in the reply.
     */
    public static boolean getClusterHold(DeploymentContext context, int type, boolean sendAppSyncTimeout,
            Integer timeout) {
        Map<String, Object> clusterHoldResponseMap = null;
        ClusterHoldReqCommandHandler clusterHoldMsgHandler = (ClusterHoldReqCommandHandler) CdMessageTypes.CLUSTER_HOLD_REQ_COMMAND
                .getCdMessageHandler();

        // Reads the appsync.timeout property, with a default of 1200.
        if (sendAppSyncTimeout) {
            int appSyncTimeoutVal = NgfwMgrPropUtil.getInt("appsync.timeout", 1200);
            context.put("DC_APP_SYNC_TIMEOUT", appSyncTimeoutVal);
        }
        try {
            context.put("Cluster Hold Type", type);
            clusterHoldResponseMap = clusterHoldMsgHandler.sendCommandAndGetResponse(context, timeout);
        } catch (Exception e) {
            logger.error("Error while sending cluster-hold request", e);
            DeploymentStatus deploymentStatusMessage = context.getDeploymentStatusMsg();
            deploymentStatusMessage.appendLog("Error while sending cluster-hold request");
            deploymentStatusMessage.setLinaOutput("");
            return false;

        } finally {
            // Both keys are removed on every path, so they never leak into later messages built
            // from this context.
            context.remove("DC_APP_SYNC_TIMEOUT");
            context.remove("Cluster Hold Type");
        }

        // A null timeout means no reply is checked and true is returned. Otherwise the reply must
        // have no error, echo the same hold type and report status 1; for example, a type 2
        // request answered with type 1 fails.
        if (timeout != null) {
            if (clusterHoldResponseMap != null && clusterHoldResponseMap.get("error") == null
                    && ((Integer) clusterHoldResponseMap.get("ClusterStateHoldResponseType")) == type
                    && ((Integer) clusterHoldResponseMap.get("ClusterStateHoldResponseStatus")) == 1) {
                logger.debug(String.format("Successfully acquired a cluster hold/release(type=%d) from LINA", type));
            } else {
                logger.error("Failed to get a cluster hold/release(type=" + type + ") from LINA");
                DeploymentStatus deploymentStatusMessage = context.getDeploymentStatusMsg();
                deploymentStatusMessage.appendLog("Failed to get a cluster hold from LINA");
                deploymentStatusMessage.setLinaOutput("");
                return false;
            }
        } else {
            logger.debug(String.format("Not waiting for a cluster hold/release(type=%d) response from LINA", type));
        }

        return true;
    }


    public static boolean releaseClusterHold(DeploymentContext context, boolean sendAppSyncTimeout,
            Integer timeout) {
        boolean clusterHoldReleaseStatus = true;

        // Hold type 1 releases the cluster hold
        boolean isError = !getClusterHold(context, 1, sendAppSyncTimeout, timeout);
        // True means the release succeeded, the opposite sense of the one-argument
        // releaseClusterHold below.
        if (isError) {
            clusterHoldReleaseStatus = false;
        }

        return clusterHoldReleaseStatus;
    }


    public static boolean requestClusterHold(DeploymentContext context, boolean sendAppSyncTimeout, Integer timeout) {
        boolean clusterHoldStatus = true;

        // Hold type 2 requests a cluster hold
        boolean isError = !getClusterHold(context, 2, sendAppSyncTimeout, timeout);
        // True means the hold was granted.
        if (isError) {
            clusterHoldStatus = false;
        }

        return clusterHoldStatus;
    }


    /**
     * Returns a single-entry map from the workflow name to its phases from the registry's workflow
     * helper.
     */
    public static Map<String, List<Phase>> getRollbackPhases(DeploymentContext context, String workflowName) {
        Map<String, List<Phase>> rollbackWfToPhaseListMap = new HashMap<>();
        List<Phase> phaseList = RegistryUtil.getInstance().getWorkflowHelper().getPhases(workflowName);
        rollbackWfToPhaseListMap.put(workflowName, phaseList);
        return rollbackWfToPhaseListMap;
    }


    /**
     * A healthFaultList block, if present, is cut out before unmarshalling and turned into a
     * reason string. The message content is restored to its original text before returning, so
     * callers see it unchanged.
     */
    public static ClusteringMessage parseclusteringMessage(MessageType message) {
        String messageContent = message.getContent();
        String reason = "";
        if (null != messageContent) {
            String startDelimiter = "<healthFaultList>";
            String endDelimiter = "</healthFaultList>";
            int len = endDelimiter.length();
            int startPosition = messageContent.indexOf(startDelimiter);
            int endPosition = messageContent.indexOf(endDelimiter);
            // Both the opening and the closing tag are needed; if either is missing the reason is
            // null, while null content leaves it as the empty string.
            if ((startPosition != -1) && (endPosition != -1)) {
                // The fault list runs from the opening tag through the end of the closing tag, and
                // the content is rejoined without it.
                String faultList = messageContent.substring(startPosition, endPosition + len);
                // Remove faultList portion from content
                String temp1 = messageContent.substring(0, startPosition);
                String temp2 = messageContent.substring(endPosition + len, messageContent.length());
                String content = temp1.concat(temp2);
                message.setContent(content);
                logger.debug("content: "+content);
                logger.debug("faultList: "+faultList);
                HealthFaultList healthFaultList = (HealthFaultList) JibxXMLUtility.unmarshallMessage(faultList, HealthFaultList.class);
                int size = healthFaultList.getHealthFaults().size();
                // The reason joins code:description pairs with semicolons, e.g. faults F1/Disk and
                // F2/Link give F1:Disk;F2:Link.
                for (int i = 0; i < size; i++) {
                    if (i > 0)
                        reason = reason + ";";
                    reason = reason + healthFaultList.getHealthFaults().get(i).getCode() + ":" + healthFaultList.getHealthFaults().get(i).getDescription();
                }
            } else {
                reason = null;
            }
        }
        ClusteringMessage clusteringMessage = null;
        try {
            // The wrapper tag is added when missing, because content may arrive without it.
            addClusterTagifNotpresent(message);
            clusteringMessage = (ClusteringMessage) JibxXMLUtility
                    .unmarshallMessage(message.getContent(), ClusteringMessage.class);
            // The reason and the local receive time in milliseconds are attached to the parsed
            // message.
            if (null != clusteringMessage) {
                clusteringMessage.setEventReason(reason);
                // Compute current timestamp
                long curClusterNodeEventTime = System.currentTimeMillis();
                clusteringMessage.setMessageReceivedTimestampOnCD(curClusterNodeEventTime);
            } else {
                logger.debug("Clustering-msg not found in msg");
            }
        } catch (Exception e) {
            // A parse exception is logged and null is returned, so callers must handle null.
            logger.error("Exception in parsing Cluster-Node-State-Event contents:", e);
        }
        // The original content, including any fault list and without the added wrapper, is put
        // back.
        message.setContent(messageContent);
        return clusteringMessage;
    }


    /**
     * Loads the state from the store on each call with no caching here; callers such as
     * updateHaStateFileAndContextObject check for null.
     */
    public static HaState refreshAndGetHAStateInfo() {
        StateStore stateStore = StateStore.getStateStoreInstance();
        HaState haState = stateStore.loadHaState();
        return haState;
    }


    public static void addClusterTagifNotpresent(MessageType msg) {
        // Content is wrapped only when it lacks the clusteringMessage tag; null content is left
        // alone.
        if (null != msg.getContent() && !msg.getContent().contains("<clusteringMessage>")) {
            msg.setContent(StringUtils.addClusteringTag(msg.getContent()));
        }
    }


    public static boolean clusterGenericResponseSend(DeploymentContext context) {
        // The message type is read from the context here only for logging. Only standby and slave
        // nodes send; other modes return true without sending. Success needs a delivery status of
        // 1 and no error entry.
        String clusteringMessageType = (String) context
                .get("DC_CLUSTERING_MESSAGE_TYPE");

        if ((context.getDeploymentMode() == EnumeratedDeploymentModes.HA_STANDBY)
                || (context.getDeploymentMode() == EnumeratedDeploymentModes.CLUSTER_SLAVE)) {
            Map<String, Object> clusterGenericResponseMap = null;
            ClusterAppConfGenericRespHandler clusterGenericResponseMsgHandler =
                    (ClusterAppConfGenericRespHandler) CdMessageTypes.CLUSTER_GENERIC_RESPONSE.
                            getCdMessageHandler();
            try {
                clusterGenericResponseMap = clusterGenericResponseMsgHandler.sendCommandAndGetResponse(context,
                        Constants.DEFAULT_CMD_TIMEOUT);
            } catch (Exception e) {
                logger.error("Error while sending " + clusteringMessageType, e);
                return false;
            }
            if (clusterGenericResponseMap == null || clusterGenericResponseMap.
                    get("error") != null
                    || ((Integer) clusterGenericResponseMap.
                            get("ClusterMsgDeliveryConfirmationStatus")) != 1) {
                logger.error("Failed to send " + clusteringMessageType);
                return false;
            }
        }
        return true;
    }


    /**
     * Status 2 is always sent. The reason key is written only when the reason is non-null, so a
     * reason stored by an earlier call stays in the context.
     */
    public static boolean sendClusterAppUnarchiveResponse(DeploymentContext context, String failureReason) {
        logger.debug("Sending ClusterAppUnarchive response to Active/Master Node..");
        context.put("DC_CLUSTERING_MESSAGE_TYPE",
                "Cluster-App-UnArchive-Response");
        context.put("DC_CLUSTERING_MESSAGE_STATUS",
                2);
        if (null != failureReason) {
            context.put("DC_CLUSTERING_FAILURE_REASON", failureReason);
        }
        return DeploymentHelper.clusterGenericResponseSend(context);
    }


    /**
     * The reason is stored only when the status is not 1. Telemetry is requested through a marker
     * key whose value equals its name.
     */
    public static boolean sendClusterAppConfApplyResponse(DeploymentContext context,
            int clusterAppConfStatus, String failureReason,
            boolean sendTelemetryData) {
        logger.debug("Sending ClusterAppConfigApply response to Active/Master Node..");
        context.put("DC_CLUSTERING_MESSAGE_TYPE",
                "Cluster-App-Conf-Apply-Response");
        context.put("DC_CLUSTERING_MESSAGE_STATUS",
                clusterAppConfStatus);

        //Check if telemetry data needs to be sent along with the response
        if (sendTelemetryData) {
            logger.debug("Need to send telemetry data as part of Cluster-App-Conf-Apply-Response");
            context.put("DC_SEND_TELEMETRY_DATA_IN_APPLY_RESP",
                    "DC_SEND_TELEMETRY_DATA_IN_APPLY_RESP");
        }
        if (clusterAppConfStatus != 1
                && null != failureReason) {
            context.put("DC_CLUSTERING_FAILURE_REASON", failureReason);
        }
        return DeploymentHelper.clusterGenericResponseSend(context);
    }


	/**
	 * Same pattern as the apply response: status always stored, reason only for a status other
	 * than 1.
	 */
	public static boolean sendClusterAppConfRollbackResponse(
			DeploymentContext context, int clusterAppConfStatus, String failureReason, boolean sendTelemetryData) {
		logger.debug("Sending ClusterAppConfRollbackResponse response to Active/Master Node..");
		context.put("DC_CLUSTERING_MESSAGE_TYPE",
				"Cluster-App-Conf-Rollback-Response");
		context.put("DC_CLUSTERING_MESSAGE_STATUS",
				clusterAppConfStatus);
		if (clusterAppConfStatus != 1 && null != failureReason) {
		    context.put("DC_CLUSTERING_FAILURE_REASON", failureReason);
        }
		return clusterGenericResponseSend(context);

	}


	/**
	 * With no error file a fixed default text is returned; otherwise the device error code is
	 * mapped to a message through HelperUtils, and an empty code gives null.
	 */
	public static String readDeployErrorForLina() {
		String errorMessage = null;
		String excep = StringUtils.readMessage(Constants.ERR_MSG_PATH);
		if (excep == null) {
			return "App Config Apply Failed";
		}
		HashMap<String, Object> errorMap = StringUtils.getHashFromError(excep);
		String errorCode = ((HashMap<String, Object>) ((HashMap<String, Object>) errorMap
				.get("status")).get("device_error")).get(
				"error_code").toString();
		if (null != errorCode && !errorCode.isEmpty()) {
			errorMessage = HelperUtils.getErrorMsgFromdeverrorProperty(errorCode);
		}
		return errorMessage;
	}


	public static void updateNodeStateAndSendMsgToCcm(ClusteringMessage message) {

		// Update the LinaFsmState Field in HAStateFile with message.getState()
		EnumeratedDeploymentModes deploymentMode = LinaHelper
				.getDeploymentModeFromNodeState(message.getState());
		// LinaHelper derives the mode from the message's numeric state before any check.
		logger.info("Observed deployment mode: " + deploymentMode +
                " during updateNodeStateAndSendMsgToCcm.");

		// The HA state file is updated only for a message addressed to this node whose state is
		// neither general failure nor peer failed; other messages are only logged.
		if (!isMessageForMe(message) ||
                HaNodeState.getHaNodeStateEnumFromState(message.getState()) == HaNodeState.HA_STATE_GENERAL_FAILURE ||
                HaNodeState.getHaNodeStateEnumFromState(message.getState()) == HaNodeState.HA_STATE_PEER_FAILED) {
            logger.error("The message was expected to be for this node");
        } else {

			// Update linaFsmState in HaStatefile.
			HaNodeState nodeState = HaNodeState.getHaNodeStateEnumFromState(message.getState());
			logger.debug(StringUtils.getPrintableClusteringMessage(message,
					"Updating linaFsmState in HaStatefile to " + nodeState));
			HelperUtils.updateLinaFsmStateInHAStateFile(nodeState, deploymentMode);

		}


		// Forward the message to CCM (only for master/active/standalone nodes, or when it is for this node)
		// Here we want to check our own deployment mode, so we get it from the HA state file here.
		deploymentMode = DeploymentHelper.getDeploymentModeFromHAStateFile();
		// Forwarding uses this node's mode, read again from the HA state file after the update
		// above. Active, standalone and master nodes forward every event, and other nodes forward
		// only events addressed to them.
		if (deploymentMode == EnumeratedDeploymentModes.HA_ACTIVE ||
                deploymentMode == EnumeratedDeploymentModes.SINGLE_DEVICE_MODE ||
                deploymentMode == EnumeratedDeploymentModes.CLUSTER_MASTER
                || isMessageForMe(message)) {
			logger.debug(StringUtils.getPrintableClusteringMessage(message, "Forwarding Clustering " +
                    "Message:"));
			CcmCommunicatorImpl.getInstance().sendNodeStateEventMessage(message, true);
		} else {
			logger.trace(StringUtils.getPrintableClusteringMessage(message,
					"Not forwarding message to CCM:"));
		}

	}


	/**
	 * Null when no HA state exists.
	 */
	public static EnumeratedDeploymentModes getDeploymentModeFromHAStateFile() {
		HaState haState = StateStore.getStateStoreInstance().loadHaState();
		if (null != haState) {
			return haState.getRuntimeCdMode();
		}
		return null;
	}


	/**
	 * -1 when no HA state exists.
	 */
	public static int getNodeIdFromHAStateFile() {
		HaState haState = StateStore.getStateStoreInstance().loadHaState();
		if (null != haState) {
			return haState.getNodeId();
		}
		return -1;
	}


	public static boolean isMessageForMe(ClusteringMessage message) {
		// Own node id is stored in the HA state file; node id 0xFF addresses every node
		HaState haState = StateStore.getStateStoreInstance().loadHaState();
		// Without an HA state, no message is treated as addressed here.
		if (null != haState) {
			int thisNodeId = haState.getNodeId();
			return ((message.getNodeId() == thisNodeId) || (message.getNodeId() == 0xFF));
		}
		return false;
	}


	/**
	 * Sets the skip flag and an apply response status of 1 together.
	 */
	public static void setSkipAppsync(DeploymentContext context) {
		context.put("DC_SKIP_APP_SYNC", 1);
		context.put("DC_APP_CONF_APPLY_RESPONSE_STATUS", 1);
	}


	/**
	 * Only the Integer value 1 counts; a missing key or any other value gives false.
	 */
	public static boolean isSkipAppsync(DeploymentContext context) {
		Integer needToSkipAppsync = (Integer) context
				.get("DC_SKIP_APP_SYNC");
		if (needToSkipAppsync != null && needToSkipAppsync == 1) {
			return true;
		}

		return false;
	}


	/**
	 * Releases with hold type 1, no app-sync timeout and the default timeout. Unlike the
	 * three-argument form, it returns true when the release failed, and on failure it appends a
	 * line to the status log.
	 */
	public static boolean releaseClusterHold(DeploymentContext context) {
		logger.info("Releasing previously acquired cluster hold");
		boolean err = !DeploymentHelper.getClusterHold(context, 1, false, Constants.DEFAULT_CMD_TIMEOUT);

		if (err) {
			logger.error("Failed to release cluster hold");
			DeploymentStatus deploymentStatusMessage = context.getDeploymentStatusMsg();
			deploymentStatusMessage.appendLog("Cluster Node Release from LINA Failed.");
		} else {
			logger.debug("Successfully released cluster hold from LINA");
		}

		return err;
	}


    /**
     * Parses the message and converts its numeric state to an HaNodeState.
     */
    public static HaNodeState getStateFromNSE(MessageType msg) {
        ClusteringMessage message = DeploymentHelper.parseclusteringMessage(msg);
        HaNodeState nodeStateInMessage = HaNodeState.getHaNodeStateEnumFromState(message.getState());
        logger.info("Receved Node-State-Event from lina with state=" + nodeStateInMessage);
        return nodeStateInMessage;
    }


    /**
     * Order: forward the peer-failed state, release the cluster hold, then mark the deployment
     * failed.
     */
    public static void handlePeerFailedNSEOnActive(MessageType msg, DeploymentContext context) {
        ClusteringMessage message = DeploymentHelper.parseclusteringMessage(msg);
        DeploymentHelper.updateNodeStateAndSendMsgToCcm(message);
        DeploymentHelper.releaseClusterHold(context);
        context.setDeploymentStatus(DeploymentStatus.Status.FAILURE.toString());
    }



    public static String getPolicyDbPath(
			DeploymentContext context, ClusteringMessage inputMsgContent, String
			inputMsgName)
			throws
					IOException {
		// The default is the message's file path, which is also used for apply requests. For an
		// SSP deploy request, the JSON's DB name, if set, is resolved and normalized under the
		// deploy db base directory; a result outside that directory, or equal to it, throws
		// IOException. For example, 12/ssp.db resolves inside, while ../x resolves outside and is
		// rejected.
		String dbName = inputMsgContent.getFilePathName() ;
		if ("Cluster-App-Conf-Apply-Request".equals(inputMsgName)) {
			dbName = inputMsgContent.getFilePathName();
		} else if ("Cluster-Ssp-Deploy-Request".equals(inputMsgName)) {
			ClusterSspDeployInfo clusterSspDeployInfo = ClusterSspDeployInfo
					.fromJson(inputMsgContent.getJsonData());
			if (clusterSspDeployInfo.getDbName() != null) {
				Path baseDir = Paths.get("/var/cisco/deploy/db").toAbsolutePath().normalize();
				Path dbPath = Paths.get("/var/cisco/deploy/db", clusterSspDeployInfo
						.getDbName()).toAbsolutePath().normalize();
				if (!dbPath.startsWith(baseDir) || dbPath.equals(baseDir)) {
					throw new IOException("Invalid DB name: " + clusterSspDeployInfo.getDbName());
				}
				dbName = dbPath.toFile().getAbsolutePath();
			}
		}
		return dbName;
	}



	/**
	 * The rollback reason and timestamp are recorded before the apply is aborted.
	 */
	public static void abortPolicyDeployOnMessage(DeploymentContext context, String message) {
		updateRollbackParamsWithMessage(context, message);
		RegistryUtil.getInstance().getDeploymentLinuxCmd().abortPolicyApply();
	}


	public static void abortPolicyDeployOnEndConfigSequence(DeploymentContext context) {
		// Order matters: ROLLBACK_INITIATED is set before movePolicyBundle and cleanup run,
		// because both choose their rollback branches from that key. Their results are only
		// logged.
		RegistryUtil.getInstance()
				.getDeploymentLinuxCmd()
				.handleAbortPolicyApply();
		context.setLinaEventFailure(true);
		context.put("ROLLBACK_INITIATED", String.valueOf(System.currentTimeMillis()));
		boolean movePolicyBundleStatus = DeploymentHelper.movePolicyBundle(
				context);
		logger.info("Policy bundle move status: " +
				movePolicyBundleStatus);
		boolean policyBundleCleanupStatus = DeploymentHelper.cleanup(context);
		logger.info("Policy bundle cleanup status: " +
				policyBundleCleanupStatus);
	}


    /**
     * Node-join contexts come from the node-join table by the latest record's id; other contexts
     * are rebuilt from the deployment table's latest record. Null when no record exists.
     */
    public static DeploymentContext fetchLatestDeploymentContext(boolean isNodeJoin){
        DeploymentContext context = null;
		if(!isNodeJoin){
			DeploymentContextRecord contextRecord = DeploymentContextDBHandler.getInstance().fetchLatestDeploymentContext();
			if(contextRecord != null){
				context = DeploymentContextDBHandler.getInstance().fetchDeploymentContextFromRecord(contextRecord.getTransactionId(),contextRecord.getSequenceId(),EnumeratedDeploymentTypes.valueOf(contextRecord.getDeploymentType() ));
			}
		} else{
			NodeJoinContextRecord nJContextRecord = NodeJoinContextDBHandler.getInstance().fetchLatestNodeJoinContext();
			if(nJContextRecord !=null){
				context = NodeJoinContextDBHandler.getInstance().fetchNodeJoinContextById(nJContextRecord.getId());
			}
		}

		return context;
    }


    public static void saveDeploymentContext(DeploymentContext context){
        context.saveContext();
    }


    /**
     * Sends heartbeat requests and waits for the peer's heartbeat timestamp in node-details to
     * pass the poll start time; when it does, the peer's software version is returned.
     */
    public static String isPeerAlive(DeploymentContext context, Integer peerNodeId, boolean isAppSync) {

    	long heartBeatPollStartTime = System.currentTimeMillis();
    	long heartBeatTimeStampFromPeer = 0;
		String deviceVersionOfPeer = null;
		Map<String, Object> heartBeatResponseMap = null;
		StateStore.getStateStoreInstance().loadHaState();
		int count = 1;
		AppSyncTimeoutListener appSyncTimeoutListener = null;

    	// The default is 17 tries. App sync scales the count to the timeout: with the default
    	// 1200, 1200/220 is 5, plus 1 is 6, times 10 gives 60 tries.
    	int max_retries = NgfwMgrPropUtil.getInt("slave.heartbeat.poll.count", 17);
    	if (isAppSync) {
    		 max_retries = ((NgfwMgrPropUtil.getInt("appsync.timeout", 1200) / 220) + 1) * 10;
    		 // The listener lets a LINA app-sync timeout stop the loop; it is unregistered in
    		 // finally.
    		 appSyncTimeoutListener = new AppSyncTimeoutListener(isAppSync);
    		 FTDEventProcessor.getInstance().register(appSyncTimeoutListener);
    	}

    	int retryCount = 1;
    	// The peer id reaches the heartbeat handler through the context.
    	context.put("DC_PEER_NODE_ID", peerNodeId);
    	int variableSleepTime = 0;
    	NodeDetails peerNodeDetails = null;
    	try {
    		while (retryCount <= max_retries) {
    			ClusterHeartBeatCommandHandler hbMsgHandler = (ClusterHeartBeatCommandHandler) CdMessageTypes
    					.CLUSTER_HEARTBEAT_REQ_COMMAND.getCdMessageHandler();
    			if (isAppSync && appSyncTimeoutListener.getAppSyncTimeOutStatus()) {
    				logger.error("AppSyncTimeout received from LINA, stop further processing of heartbeat");
    				return null;
    			}
    			logger.debug(String.format("Try:%d  Sending %s request to peerCD with nodeId=%d", count,
    					"Cluster-Register-Heartbeat", peerNodeId));
    			try {
    				 heartBeatResponseMap= hbMsgHandler.sendCommandAndGetResponse(context,
    						Constants.DEFAULT_CMD_TIMEOUT);
    			} catch (Exception e) {
    				logger.error("Error while sending cluster-heartbeat request", e);
    				// Send exceptions here, and an interrupted sleep below, return the version
    				// variable, which is still null at those points because it is only set just
    				// before the loop breaks.
    				return deviceVersionOfPeer;
    			}
    			// A failed delivery returns null at once, without retrying.
    			if (heartBeatResponseMap == null || heartBeatResponseMap.get("error") != null
    					|| (Integer)heartBeatResponseMap.get("ClusterMsgDeliveryConfirmationStatus")
    					 != 1) {
    				logger.error("Failed to send cluster-heartbeat request");
    				return null;
    			}

    			if (appSyncTimeoutListener != null && appSyncTimeoutListener.getAppSyncTimeOutStatus()) {
    				logger.error("AppSyncTimeout received from LINA, stop further processing of heartbeat");
    				return null;
    			}

    			try {
    				// Wait grows by one second per try and starts over after ten tries
    				variableSleepTime = count + variableSleepTime ;
    				// Sleeps are cumulative. Tries 1 to 10 sleep 1, 3, 6, 10, 15, 21, 28, 36, 45
    				// and 55 seconds, 220 in all, and then both counters reset. That is the 220 in
    				// the app-sync retry count, so 60 tries make 6 rounds, or 1320 seconds. The
    				// default 17 tries sleep 220 plus 84 seconds.
    				logger.info("Sleeping for " + variableSleepTime + " seconds before next try: " + retryCount + " max_count:" + max_retries);
    				Thread.sleep(variableSleepTime * 1000);
    			} catch (InterruptedException e) {
    				logger.error("Thread is interrupted. Stopped waiting for a heartbeat from peer CD and " +
                            "aborting App Sync", e);
    				return deviceVersionOfPeer;
    			}

    			peerNodeDetails = NodeDetailsDBHandler.getInstance().fetchNodeDetailsById(peerNodeId);
    			if (null != peerNodeDetails) {
    				heartBeatTimeStampFromPeer = peerNodeDetails.getHeartbeatTimestamp();
    				// A heartbeat counts only if it is stamped after the poll began, so an older
    				// stored heartbeat is ignored.
    				if (heartBeatTimeStampFromPeer > heartBeatPollStartTime) {
    					logger.debug("Received a HeartBeat from PeerId=" + peerNodeId + " at timeStamp="
    						+ heartBeatTimeStampFromPeer);
    					deviceVersionOfPeer = peerNodeDetails.getDeviceVersion();
    					logger.debug("Software version of peer = " + deviceVersionOfPeer);
    					break;
    				}
    			}
    			logger.debug("Did not receive a HeartBeat from Peer=" + peerNodeId);
    			retryCount++;
    			// After the tenth try of a round the counters reset, so the next try sleeps one
    			// second again.
    			if (count == 10) {
    				count = 1;
    				variableSleepTime = 0;
    				continue;
    			}
    			count++;
    		}
    	} finally {
    		if (appSyncTimeoutListener != null) {
    			FTDEventProcessor.getInstance().unregister(appSyncTimeoutListener);
    		}
    	}

    	if (heartBeatTimeStampFromPeer > heartBeatPollStartTime) {
    		logger.info("Received Heartbeat from peer CD. Continuing with App Sync");
    		return deviceVersionOfPeer;
    	}
    	logger.error("Did not receive Heartbeat from peer CD even after " + retryCount
    			+ " retries");
    	// Without a fresh heartbeat, only an APP_SYNC_PROCESS deployment falls back to the version
    	// stored in the DB, or to a fixed version when none is stored; every other type returns
    	// null.
    	if (null != peerNodeDetails) {
    		String devVersionInDb = peerNodeDetails.getDeviceVersion();
    		logger.info("Peer version from DB is " + devVersionInDb + ", deployment type is : " + context.getDeploymentType());
    		if (context.getDeploymentType() == EnumeratedDeploymentTypes.APP_SYNC_PROCESS) {
    			//hard set device version related changes for 6.4
    			if (null != devVersionInDb && !devVersionInDb.isEmpty()) {
    				logger.info("Peer device version in DB is " + devVersionInDb);
    				deviceVersionOfPeer = devVersionInDb;
    			} else {
    				logger.info("Peer device version in DB is null. Hard setting version to 6.4.0");
    				deviceVersionOfPeer = "6.4.0";
    			}
    		}

    	}


		return deviceVersionOfPeer;
    }


    /**
     * Returns false when the send fails or the reply has an error. It also returns false when
     * DC_APP_CONF_FAILURE_MSG is set, so a send after sendAppSyncDoneWithFailure returns false
     * even when delivered.
     */
    public static boolean sendAppSyncDoneMsg(DeploymentContext context) {
		Map<String, Object> ClusterAppSyncDoneResponseMap = null;
		logger.debug("Trying to send Cluster-App-Sync-Done request to LINA during deployment");
		ClusterAppSyncDoneHandler appSyncDoneMsgHandler = (ClusterAppSyncDoneHandler) CdMessageTypes
				.CLUSTER_APP_SYNC_DONE.getCdMessageHandler();
		try {
			ClusterAppSyncDoneResponseMap= appSyncDoneMsgHandler.sendCommandAndGetResponse(context,
					Constants.DEFAULT_CMD_TIMEOUT);
		} catch (Exception e) {
			logger.error("Error while sending Cluster-App-Sync-Done", e);
			return false;
		}
		if (ClusterAppSyncDoneResponseMap == null
				|| ClusterAppSyncDoneResponseMap.get("error") != null) {
			logger.error("Failed to send Cluster-App-Sync-Done");
			return false;
		}

		logger.debug("Successfully sent AppSyncDone to Lina and got back AppSyncDone-response");
		if (null != context.get("DC_APP_CONF_FAILURE_MSG")) {
			logger.error("App sync application failed on standby with reason="
					+ context.get("DC_APP_CONF_FAILURE_MSG"));
			return false;
		}

        return true;
	}


    /**
     * Sets status 2, the reason and the sent marker before sending; the send result is not
     * returned.
     */
    public static void sendAppSyncDoneWithFailure(DeploymentContext context, String failureReason) {
        context.put("DC_APP_CONF_APPLY_RESPONSE_STATUS", 2);
        context.put("DC_APP_CONF_FAILURE_MSG", failureReason);
        context.put("CLUSTER_APP_SYNC_DONE_SENT", "CLUSTER_APP_SYNC_DONE_SENT");
        DeploymentHelper.sendAppSyncDoneMsg(context);
    }


    public static String getDeploymentPrefix() {
        return Constants.DEPLOY_PREFIX;
    }


	/**
	 * The archive directory depends on the role. Active, master or standalone nodes use the deploy
	 * prefix. A normal or force break marked rsync-incompatible uses /mnt/disk0/, and everything
	 * else, such as a standby normal deploy, uses /tmp/. App sync reads the success archive name;
	 * other types read the plain archive name.
	 */
	public static Long getTransactionIdFromArchive(boolean isAppSync, DeploymentContext context) {

		EnumeratedDeploymentTypes dType = context.getDeploymentType();
		EnumeratedDeploymentModes mode = context.getDeploymentMode();
		Path path = null;
		String prefix = null;
		if (mode == EnumeratedDeploymentModes.HA_ACTIVE || mode == EnumeratedDeploymentModes.CLUSTER_MASTER ||
				mode == EnumeratedDeploymentModes.SINGLE_DEVICE_MODE) {
			prefix = Constants.DEPLOY_PREFIX;
		} else if ((dType != null && (dType == EnumeratedDeploymentTypes.BECOME_STAND_ALONE ||
				dType == EnumeratedDeploymentTypes.BECOME_STAND_ALONE_FORCE)) &&
				isBreakRsyncIncompatible(context)) {
			prefix = "/mnt/disk0/";
		} else {
			prefix = "/tmp/";
		}
		if (isAppSync){
			path = Paths.get(prefix, Constants.SUCCESS_ARCHIVE_NAME);
		} else {
			path = Paths.get(prefix, Constants.ARCHIVE_NAME);
		}
		// A non-numeric or missing id from the tar is logged and gives null.
		String transactionId = FileOperations.findTransactionIdFromPolicyBundleTar(path.toAbsolutePath().toString());
		Long id = null;
		try {
			id = Long.parseLong(transactionId);
		} catch (Exception ex) {
			logger.error(ex);
		}
		logger.debug("The transaction id from " + path + " is " + id);
		// The id also fills the context's transaction id, but only while that is still 0.
		setTransactionIdInContext(context, id);
		return id;
	}


	private static void setTransactionIdInContext(DeploymentContext context, Long transactionId) {
		// An id that is already set is never overwritten, and a null id leaves 0.
		long tid = context.getTransactionId();
		if (tid == 0L) {
			logger.debug("Transaction-id is not set yet. Fetching it from the downloaded archive");
			if (transactionId != null) {
				logger.debug("Setting transaction-id to " + transactionId);
				context.setTransactionId(transactionId);
			}
		}
	}


	/**
	 * Builds prefix/db/<transaction id>/<db name>, using the SSP-only DB name for SSP_ONLY_DEPLOY.
	 * A leading /ngfw is stripped, e.g. /ngfw/var/x becomes /var/x.
	 */
	public static String handleArchiveDeploymentDb(DeploymentContext context) {

		EnumeratedDeploymentTypes deploymentType = context.getDeploymentType();
		context.getDeploymentMode();
		// This call also sets the context's transaction id when it is still 0.
		Long transactionId = DeploymentHelper.getTransactionIdFromArchive(
				(deploymentType == EnumeratedDeploymentTypes.APP_SYNC_PROCESS)
				, context);
		String relocated = "";

		if (deploymentType == EnumeratedDeploymentTypes.SSP_ONLY_DEPLOY) {
			relocated = getDeploymentPrefix()+ "db" + "/" + transactionId +
					"/" + Constants.DB_NAME_SSP_ONLY_DEPLOY;
		} else {
			relocated = getDeploymentPrefix() + "db" + "/" + transactionId +
					"/" + Constants.DB_NAME;
		}

		logger.debug("in handleArchiveDeploymentDb, db path is :" + relocated);
		if (relocated.startsWith("/ngfw")) {
			return relocated.substring("/ngfw".length());
		} else {
			return relocated;
		}

	}


	/**
	 * ROLLBACK_INITIATED holds the current time in milliseconds as a string; its presence is what
	 * movePolicyBundle, cleanup and isFailureOfHAInCurrentNode test.
	 */
	public static void updateRollbackParams(DeploymentContext context) {
		context.put("ROLLBACK_INITIATED", String.valueOf(System.currentTimeMillis()));
		context.setDeploymentStatus(DeploymentStatus.Status.FAILURE.toString());
	}


	public static void updateRollbackParamsWithMessage(DeploymentContext context, String message) {
		context.put("ROLLBACK_MESSAGE", message);
		updateRollbackParams(context);
	}


    
    /**
     * Method to check if Install Failed in HA  
     * 
     * @param context
     * @return true if no rollback message and no rollback initiation is recorded in the context
     */
    @SuppressWarnings("unchecked")
    public static boolean isFailureOfHAInCurrentNode(DeploymentContext context) {
        
        if (context.get("ROLLBACK_MESSAGE") == null && context.get("ROLLBACK_INITIATED") == null) {
            return true; 
        }
        return false;
    }

    
    public static boolean isSuccessDeploymentStatusMsgSentAlready(DeploymentContext context) {
        
        // Only an Integer 1 counts as already sent.
        Integer deployStatusSent = (Integer) context.get("DC_DEPLOYMENT_STATUS_SENT");
        if (null != deployStatusSent && 1 == deployStatusSent) {
            return true;
        } else {
            return false;
        }
    }

    
    /** 
     * Check whether a break deployment should be performed
     * 
     * @param context 
     * @return true if break deployment should be performed
     */
    public static boolean isBreakDeployment(DeploymentContext context) {
        
        // An HA_ACTIVE node with a normal break always qualifies, and a force break qualifies only
        // when PEER_ALIVE is present; for example, an active node with the force type and no
        // PEER_ALIVE gives false.
        if ((context.getDeploymentMode() == EnumeratedDeploymentModes.HA_ACTIVE) && 
            (context.getDeploymentType() == EnumeratedDeploymentTypes.BECOME_STAND_ALONE || 
            (context.get("PEER_ALIVE") != null && 
             context.getDeploymentType() == EnumeratedDeploymentTypes.BECOME_STAND_ALONE_FORCE))) {
            return true;
        }
        return false;
    }
   
    
    /**
     * This function is called to process 'Cluster App Conf Apply Response' messages from slave.
     * It performs the following actions.
     * <ul>
     * <li> validate the status of the message</li>
     * <li> record the status in the deployment context</li>
     * <li> on failure, record the failure reason in the context</li>
     * <li> on success, record the telemetry data of the response</li>
     * </ul>
     * 
     * @param msg
     *            Cluster APP Conf Apply Response message
     * @param context
     *            deployment context
     * @return true if the response is invalid or reports a failure, false on success
     */
    public static boolean processClusterAppConfApplyResponse(MessageType msg, DeploymentContext context) {
        logger.info("Handling Cluster App Conf Apply Response-" + msg);
        // A null context is reported as failure without reading the message.
        if (null == context) {
            logger.error("Failed to read DeploymentContext from DB");
            return true;
        }
        
        addClusterTagifNotpresent (msg);
        // The content is unmarshalled after the wrapper tag is added when missing.
        ClusteringMessage responseMessage = (ClusteringMessage) JibxXMLUtility.unmarshallMessage(msg.getContent(), ClusteringMessage.class);
        //check if the response is valid..If valid the status is either 1 (success) or 2 (failure)
        if (responseMessage.getStatus() == 2 || responseMessage.getStatus() == 1) {
            // A status other than 1 or 2 is rejected without storing anything.
            context.put("DC_APP_CONF_APPLY_RESPONSE_STATUS", responseMessage.getStatus());
        } else {
           logger.error("Bounds for " + msg.getName() + " were not met" + "Status:[" + responseMessage.getStatus() + "]");
           return true;
        }
        
        if (responseMessage.getStatus() != 1) {
            
            logger.debug("Received an App Config Failure msg");

            // If app conf failure occurs break from wait for message
            // and set the error message 
            String statusReason = responseMessage.getStatusReason();
            // The failure reason is stored for later status building; sendAppSyncDoneMsg, for one,
            // checks this key.
            context.put("DC_APP_CONF_FAILURE_MSG", statusReason);
            return true;
        } else {
            //Status of App Config is set to 1, Apply Success. 
            int nodeId = msg.getFrom().getNodeId();
            // Telemetry is keyed by the sending node's id and the context's transaction id.
            long tid = context.getTransactionId();
            processTelemetryDataInApplyResponse(nodeId, tid, responseMessage);
            return false;
        }
    }

    
    private static void processTelemetryDataInApplyResponse(int nodeId, long tid, ClusteringMessage responseMessage) {
        Long rsyncFileCopyEndTimeOnSecondaryNode = null;
        Long rsyncFileCopyStartTimeOnSecondaryNode = null;
        Long snortSignalEndTimeOnSecondaryNode = null;
        Long snortSignalStartTimeOnSecondaryNode = null;
        Long snortPrepareEndTimeOnSecondaryNode = null;
        Long snortPrepareStartTimeOnSecondaryNode = null;
        // Any exception while reading the timings leaves the values not yet read as null, and the
        // method continues.
        try {
            snortPrepareStartTimeOnSecondaryNode = responseMessage.getSnortPrepareStartTime();
            snortPrepareEndTimeOnSecondaryNode = responseMessage.getSnortPrepareEndTime();
            snortSignalStartTimeOnSecondaryNode = responseMessage.getSnortSignalStartTime();
            snortSignalEndTimeOnSecondaryNode = responseMessage.getSnortSignalEndTime();
            rsyncFileCopyStartTimeOnSecondaryNode = responseMessage.getRsyncFileCopyStartTime();
            rsyncFileCopyEndTimeOnSecondaryNode = responseMessage.getRsyncFileCopyEndTime();
        } catch (Exception e) {
            logger.debug("Failed to fetch telemetry data from cluster-app-conf-apply-response. Continuing to process the response", e);
        }

        // Each pair is written only when both ends exist, with duration end minus start, e.g.
        // start 1000 and end 1750 give 750.
        if (snortPrepareStartTimeOnSecondaryNode != null && snortPrepareEndTimeOnSecondaryNode != null) {
            
            long snortPrepareDurationOnSecondaryNode = snortPrepareEndTimeOnSecondaryNode - snortPrepareStartTimeOnSecondaryNode;
            
            PostDeployUtils.updateTelemetryFile(tid, nodeId, PostDeployUtils.telemetryType.SNORT_PREPARE_START_TIME_ON_SECONDARY_NODE, snortPrepareStartTimeOnSecondaryNode);
            PostDeployUtils.updateTelemetryFile(tid, nodeId, PostDeployUtils.telemetryType.SNORT_PREPARE_END_TIME_ON_SECONDARY_NODE, snortPrepareEndTimeOnSecondaryNode);
            PostDeployUtils.updateTelemetryFile(tid, nodeId, PostDeployUtils.telemetryType.SNORT_PREPARE_DURATION_ON_SECONDARY_NODE, snortPrepareDurationOnSecondaryNode);
        }
        
        if (snortSignalStartTimeOnSecondaryNode != null && snortSignalEndTimeOnSecondaryNode != null) {
            
            long snortSignalDurationOnSecondaryNode = snortSignalEndTimeOnSecondaryNode - snortSignalStartTimeOnSecondaryNode;
            
            PostDeployUtils.updateTelemetryFile(tid, nodeId, PostDeployUtils.telemetryType.SNORT_SIGNAL_START_TIME_ON_SECONDARY_NODE, snortSignalStartTimeOnSecondaryNode);
            PostDeployUtils.updateTelemetryFile(tid, nodeId, PostDeployUtils.telemetryType.SNORT_SIGNAL_END_TIME_ON_SECONDARY_NODE, snortSignalEndTimeOnSecondaryNode);
            PostDeployUtils.updateTelemetryFile(tid, nodeId, PostDeployUtils.telemetryType.SNORT_SIGNAL_DURATION_ON_SECONDARY_NODE, snortSignalDurationOnSecondaryNode);
        }

        // The rsync times must also be non-zero, so a zero start or end records no rsync entries.
        if (rsyncFileCopyStartTimeOnSecondaryNode != null && rsyncFileCopyEndTimeOnSecondaryNode != null
                && rsyncFileCopyStartTimeOnSecondaryNode != 0 && rsyncFileCopyEndTimeOnSecondaryNode != 0) {

            long rsyncFileCopyDurationOnSecondaryNode = rsyncFileCopyEndTimeOnSecondaryNode - rsyncFileCopyStartTimeOnSecondaryNode;

            PostDeployUtils.updateTelemetryFile(tid, nodeId, PostDeployUtils.telemetryType.RSYNC_FILE_COPY_START_TIME, rsyncFileCopyStartTimeOnSecondaryNode);
            PostDeployUtils.updateTelemetryFile(tid, nodeId, PostDeployUtils.telemetryType.RSYNC_FILE_COPY_END_TIME, rsyncFileCopyEndTimeOnSecondaryNode);
            PostDeployUtils.updateTelemetryFile(tid, nodeId, PostDeployUtils.telemetryType.RSYNC_FILE_COPY_DURATION, rsyncFileCopyDurationOnSecondaryNode);
        }
    }

    
    
    /*
     * Marks the deploy status message as failed, using the stored standby error details when available.
     * @param context   deployment context in case of deploy failure
     * @param log       log text to append to the deploy status message
     * @param errorString   the reason for failure, used when no stored error details are available.
     */
    public static void updateFailedDeploymentStatusMsg(DeploymentContext context, final String log, final String errorString) {
        
        // Stored standby error details, when readable, replace the given errorString. In both
        // cases the log is appended and the LINA output cleared.
        HashMap<String,String> hm = null;
        DeploymentStatus deploymentStatusMessage = context.getDeploymentStatusMsg();
        
        deploymentStatusMessage.appendLog(log);
        deploymentStatusMessage.setStatus(DeploymentStatus.Status.FAILURE);
        try {
            hm = StringUtils.deserializeAndReturnHash();
        } catch(Exception e) {
            logger.error("Failed to read " + Constants.STBY_ERR_PATH);
        }
            
        if(null != hm) {
            deploymentStatusMessage.setErrorCode(hm.get("errorCode"));
            deploymentStatusMessage.setErrorString(hm.get("errorString"));
            deploymentStatusMessage.setPosArguments(hm.get("posArguments"));
        } else {
            deploymentStatusMessage.setErrorString(errorString);
        }
        deploymentStatusMessage.setTransactionId(context.getTransactionId());
        deploymentStatusMessage.setLinaOutput("");
        
    }

    
    /*
     * Creates a Deploy status message and sends to CCM.
     * @param status   FAILURE or SUCCESS
     * @param context   deployment context of the current deployment
     */
    
    public static void createAndSendDeploymentStatusUpdate(DeploymentStatus.Status status, DeploymentContext context) {
         long currentDeployId = 0;
        // collect the status
        DeploymentStatusUpdate dsu = new DeploymentStatusUpdate();
        // The transaction id comes from the archive (the success archive for app sync), falling
        // back to the context's id when the archive gives none.
        Long transactionId = getTransactionIdFromArchive(context.getDeploymentType() == EnumeratedDeploymentTypes.APP_SYNC_PROCESS?true:false, context);
        if (transactionId == null) {
            transactionId = context.getTransactionId();
        }
        dsu.setTransactionId(transactionId);
        dsu.setStatus(status);
        dsu.setTransactionFolderBasePath(Constants.DEPLOY_PREFIX);
        // send to CCM
        logger.debug(currentDeployId + ": Standby CD Sending Deploy Status " + "message to Standby CCM after finishing all steps. Status: " + dsu.getStatus());
        DeploymentHelper.sendDeploymentStatusUpdate(dsu);
    }


    
    /**
     * This function used to update HA State based on unpairing
     * 
     * @param deploymentMode deployment mode of this device
     * @param isUnpairing true if HA is being un-paired
     */
    public static void updateHaState(EnumeratedDeploymentModes deploymentMode, boolean isUnpairing) {
        
        // Un-pairing sets bootstrap STANDALONE, and a join on a cluster slave sets CLUSTER_PAIRED.
        // Any other join loads the HA state and sets PAIRED with a standby FSM state, skipping the
        // save when no state exists.
        if (isUnpairing) {
            
            logger.info("Finalize successful on Standby for HA un-pairing"); 
            // At the completion of finalize state, update State file 
            HelperUtils.updateHaState(HaState.HA_BOOTSTRAP_STATE.STANDALONE);
        } else {
            logger.info("Finalize successful on Standby during new node join");   
            if (deploymentMode == EnumeratedDeploymentModes.CLUSTER_SLAVE )
                HelperUtils.updateHaState(HaState.HA_BOOTSTRAP_STATE.CLUSTER_PAIRED);
            else {
                StateStore stateStore = StateStore.getStateStoreInstance();
                HaState haState = stateStore.loadHaState();
                if(haState != null){
                haState.setHaBootstrapState(HaState.HA_BOOTSTRAP_STATE.PAIRED);
                haState.setLinaFsmState(HaNodeState.HA_STATE_STANDBY);
                stateStore.saveHaState(haState);
                } else {
                    logger.error("HA STATE is null. Not able to update HA STATE");
                }
            }
        }
    }
 
    
    
    /**
     * Check whether the peer node is alive
     * @param context deployment context
     * @return peer alive status
     */
    public static boolean checkPeerAliveStatusFromContext(DeploymentContext context) {
        
        boolean peerAliveStatus = false;
        logger.info("Checking if peer is alive on device with deploymentMode=" + context.getDeploymentMode());
        // Only an HA active node, or a cluster master during app sync, reads PEER_ALIVE, whose
        // value must print as the text true. Every other case is assumed alive; for example, a
        // master in a normal deployment returns true without checking.
        if(context.getDeploymentMode() != EnumeratedDeploymentModes.HA_ACTIVE && 
           !(context.getDeploymentMode() == EnumeratedDeploymentModes.CLUSTER_MASTER && context.getDeploymentType() == EnumeratedDeploymentTypes.APP_SYNC_PROCESS)) {
           logger.info("Peer is assumed to be alive as this device is not-active (and) it is not a master with app-sync going on");
           peerAliveStatus = true;
        }
        else {
            peerAliveStatus = ((context.get("PEER_ALIVE") != null) && (context.get("PEER_ALIVE").toString().equals("true")));
        }
        logger.info("Peer alive status = " + peerAliveStatus);
        return peerAliveStatus;
    }
 

    
    /**
     * Populates the error in case of LINA Message copy failure to be returned to the CCM for error handling
     * @param context The DeploymentContext
     * @param log The details of the failure
     */
    public static void populateFailedDeploymentStatusOnLinaCopyFail(DeploymentContext context, final String log) {
        
        // The log is replaced rather than appended, and the status is stamped with the current
        // time.
        DeploymentStatus deploymentStatusMessage = context.getDeploymentStatusMsg();
        
        deploymentStatusMessage.setLog(log);
        deploymentStatusMessage.setTimestamp(System.currentTimeMillis());
        deploymentStatusMessage.setTransactionId(context.getTransactionId());
        
        deploymentStatusMessage.setStatus(DeploymentStatus.Status.FAILURE);
        // Since the actual LINA copy failed, entering empty string as the LINA output.
        deploymentStatusMessage.setLinaOutput("");
    }

    
    /**
     * Method to update deploy status msg based on App conf failure 
     *
     * @param context
     * @param error
     * @param description
     * @param failure
     */
    @SuppressWarnings("unchecked")
    public static void  updateDeployStatusOnAppFailure(DeploymentContext context, String error, String description, String failure) {
       
        // Like updateDeployStatusWithErrorInfo, but it appends to the log and always marks
        // failure. Without an error file, only failure, error and description are appended.
        DeploymentStatus deploymentStatusMessage = context.getDeploymentStatusMsg();
        
        String excep = StringUtils.readMessage(Constants.ERR_MSG_PATH);
        String progress = StringUtils.readMessage(Constants.PRG_MSG_PATH);
        if(excep != null && !excep.isEmpty()) {
            HashMap<String,Object> progStatus = null;
            if(null != progress && !progress.isEmpty()) {
                progStatus = StringUtils.getHashFromError(progress);
            }
            // Error and description are joined with no space between them.
            deploymentStatusMessage.appendLog(" DeploymentException "+excep + " " + failure + " " + error + description);
            HashMap<String,Object> hm = StringUtils.getHashFromError(excep);
            String errorMessage = ((HashMap<String,Object>)hm.get("status")).get("error_message").toString();
            String progMessage = null;
            if(progStatus != null && !progStatus.isEmpty()) {
                progMessage = ((HashMap<String,Object>)progStatus.get("status")).get("progress_message").toString();
            } 
            if(null != errorMessage && !errorMessage.isEmpty()) {
                if(null != progMessage && !progMessage.isEmpty()) {
                    // A progress message is placed in front, separated by newlines.
                    errorMessage = progMessage.concat("\n"+errorMessage+"\n");
                }
                deploymentStatusMessage.setErrorString(errorMessage);
            }
            String errorCode = ((HashMap<String, Object>)((HashMap<String,Object>)hm.get("status")).get("device_error")).get("error_code").toString();
            if(null != errorCode && !errorCode.isEmpty()) {
                deploymentStatusMessage.setErrorCode(errorCode);
            }
            
            List<HashMap<String,Object>> csmArgsList = (List<HashMap<String, Object>>) ((HashMap<String, Object>)((HashMap<String,Object>)hm.get("status")).get("device_error")).get("csmArgsList");
            String posArguments = StringUtils.getArgumentStringFromHash(csmArgsList).toString();
            if(null != posArguments && !posArguments.isEmpty()) {
                deploymentStatusMessage.setPosArguments(posArguments);
            }
        } else {
            deploymentStatusMessage.appendLog(" " + failure + " " + error + description);
        }
            
            
        deploymentStatusMessage.setStatus(DeploymentStatus.Status.FAILURE);
        deploymentStatusMessage.setTransactionId(context.getTransactionId());
        deploymentStatusMessage.setLinaOutput("");
    }

    

    /**
     * Method to update deployment status to failure and send the unarchive response to Active/Master
     * with the failure reason
     * @param context
     * @param error
     */
    public static void handleNJFailuresOnStandbyAndSendUnarchiveResponse(DeploymentContext context, String error){
        // The status is set to FAILURE before the response goes out; the send result is not
        // returned.
        context.setDeploymentStatus(DeploymentStatus.Status.FAILURE.toString());
        sendClusterAppUnarchiveResponse(context, error);
    }
 
    
    /**
     * Method to update deployment status to failure and send cluster app conf apply response for node-join failures
     * @param context
     */
    public static void handleNJFailuresOnStandbyAndSendClusterAppConfApplyResp(DeploymentContext context){
        // The status is set to FAILURE before MessageHelper sends the apply response.
        context.setDeploymentStatus(DeploymentStatus.Status.FAILURE.toString());
        MessageHelper.sendClusterAppConfApplyResponse(context);
    }

    
    /**
     * Method to update deployment status to failure and send END_CONFIG_SEQUENCE for node-join failures
     * @param context
     */
    public static void handleNJFailuresOnStandbyAndSendEndConfigSeq(DeploymentContext context) {
        // The status is set to FAILURE before the end-config-sequence is sent.
        context.setDeploymentStatus(DeploymentStatus.Status.FAILURE.toString());
        sendEndConfigSeq(context);
    }


    /**
     * The outcome is only logged, and the caller gets no result; success needs a delivery status
     * of 1 and no error entry.
     */
    private static void sendEndConfigSeq(DeploymentContext context) {
        Map<String,Object> endConfigSeqResponseMap = null;
        EndConfigSequenceCommandHandler endConfigSeqMsgHandler = (EndConfigSequenceCommandHandler) CdMessageTypes.END_CONFIG_SEQUENCE_COMMAND.getCdMessageHandler();
        try {
            endConfigSeqResponseMap = endConfigSeqMsgHandler.sendCommandAndGetResponse(context, Constants.DEFAULT_CMD_TIMEOUT);
        } catch (Exception e) {
            logger.error("Error while sending end-config-sequence request", e);
            return;
        }
        if (endConfigSeqResponseMap == null || endConfigSeqResponseMap.get("error") != null ||
            ((Integer)endConfigSeqResponseMap.get("ClusterMsgDeliveryConfirmationStatus")).intValue() != 1) {
            logger.error("Failed to send end-config-sequence request");
        } else {
            logger.debug("Successfully sent end-config-sequence to active/master");
        }
    }


    /**
     * A backup counts as running only when the check command prints 1, compared ignoring case; any
     * other output, or null, means not running.
     */
    public static boolean isBackupInProgress(){
        LinuxSystemCommand sysCommandExecutor = new LinuxSystemCommand();		
        LinuxSystemCommand.CommandResult result = sysCommandExecutor.systemCmdWithOutput(Constants.BACKUP_CHECK_COMMAND);

        String outputStr = result.outputStr;
        logger.debug("is Backup in progress: " +outputStr);
        boolean status=false;
        if ((outputStr != null) && outputStr.equalsIgnoreCase("1")){
            status=true;
        }
        return status;
    }

    
    //node join
    public static boolean isAppSyncInProgress() {
        // Reads the latest node-join context and casts it to NodeJoinContext.
        DeploymentContext context = fetchLatestDeploymentContext(true);
        return isAppSyncInProgress((NodeJoinContext)context);
    }

    
    public static boolean isAppSyncInProgress(NodeJoinContext context) {
        // Needs a non-null context whose status equals INPROGRESS, ignoring case.
        if (context != null && context.getDeploymentStatus().equalsIgnoreCase(DeploymentStatus.Status.INPROGRESS.toString())) {
            return true;
        }
        return false;
    }


    public static boolean isDeploymentInProgress() {
        DeploymentContext context = fetchLatestDeploymentContext(false);
        if (context != null && context.getDeploymentStatus().equalsIgnoreCase(DeploymentStatus.Status.INPROGRESS.toString())) {
            return true;
        }
        return false;
    }

    

    /**
     * Returns the latest deployment context only while it is still INPROGRESS, and null otherwise.
     */
    public static DeploymentContext getDeployContextOfCurrentDeploymentFromDb() {
        DeploymentContext context = fetchLatestDeploymentContext(false);
        if (context != null && context.getDeploymentStatus().equalsIgnoreCase(DeploymentStatus.Status.INPROGRESS.toString())) {
            return context;
        }
        return null;
    }

    
    /**
     * Clears the abort flag on the registry's command runner.
     */
    public static void resetHAAbortStatus() {
        logger.info("ResetHAAbortStatus received CommandResult: ");
        RegistryUtil.getInstance().getDeploymentLinuxCmd().setAbortStatus(false);
    }

    
    
    public static void setBreakRsyncIncompatible(DeploymentContext context, boolean breakRsyncIncompatible) {
        // A false argument leaves any earlier flag in place, since later checks test only the
        // presence of the key.
        if (breakRsyncIncompatible == true) {
            context.put("DC_IS_BREAK_RSYNC_INCOMPATIBLE", "DC_IS_BREAK_RSYNC_INCOMPATIBLE");
        }
    }

    
    public static boolean isBreakRsyncIncompatible(DeploymentContext context) {
        if (context.get("DC_IS_BREAK_RSYNC_INCOMPATIBLE") != null) {
            return true;
        }
        return false;
    }


    /**
     * HA nodes return the other role's id: 1 for primary and 0 for secondary. A cluster master
     * returns 254, and a slave returns the master's id from node details. Standalone, or a slave
     * without a master row, returns -1.
     */
    public static Integer getPeerNodeId() {
        Integer peerNodeId = -1;
        HaState haState = refreshAndGetHAStateInfo();
        int thisNodeId = haState.getNodeId();
        EnumeratedDeploymentModes dMode = haState.getRuntimeCdMode();
        
        logger.info("Getting peer-node-id on node=" + thisNodeId);
        if(dMode == EnumeratedDeploymentModes.HA_ACTIVE ||
                dMode == EnumeratedDeploymentModes.HA_STANDBY) {
            if(haState != null && haState.getNodeRole() == HaState.HA_NODE_ROLE.PRIMARY) {
                peerNodeId = 1;
            } else {
                peerNodeId = 0;
            }
        } else if(dMode == EnumeratedDeploymentModes.CLUSTER_MASTER ||
                dMode == EnumeratedDeploymentModes.CLUSTER_SLAVE) {
            boolean isMaster = NodeDetailsDBHandler.getInstance().isMaster(thisNodeId);
            if(isMaster) {
                logger.debug("This device is master");
                peerNodeId = 254;
            } else {
                logger.debug("This device is slave");
                NodeDetails masterNodeDetails = NodeDetailsDBHandler.getInstance().getMasterNodeDetails();
                if(masterNodeDetails == null) {
                    logger.error("Failed to find master node-id on slave with node-id=" + thisNodeId);
                } else {
                    peerNodeId = masterNodeDetails.getNodeId();
                }
            } 
        }
        logger.info("Retreived peer-id = " + peerNodeId);
        return peerNodeId;
    }


    public static void updateDeploymentStatusMsgOnAppConfFailure(MessageType msg, DeploymentContext deploymentContext) {
        addClusterTagifNotpresent(msg);
        ClusteringMessage responseMessage = (ClusteringMessage) JibxXMLUtility.unmarshallMessage(msg.getContent(), ClusteringMessage.class);

        // Only a status other than 1 changes anything, and app-sync deployments are skipped; the
        // log names the sending node twice.
        if (responseMessage.getStatus() != 1) {
            logger.debug("Received an App Config Failure msg");
            String statusReason = responseMessage.getStatusReason();
            if (deploymentContext.getDeploymentType() != EnumeratedDeploymentTypes.APP_SYNC_PROCESS) {
                StringBuilder log = new StringBuilder("Cluster App Config failure on Standby/Slave Unit:"
                        + msg.getFrom().getNodeId());
                if (statusReason != null) {
                    log.append("\n" + statusReason);
                }
                log.append("\nNeed to do App/Sensor Configuration Rollback " + "\nApp/Sensor config apply fails on following slave nodes:" + msg.getFrom().getNodeId());
                updateFailedDeploymentStatusMsg(deploymentContext, log.toString(), statusReason);
            }
        }
    }


    /**
     * Unlike the apply-failure form, this always marks failure, whatever the status or deployment
     * type.
     */
    public static void updateDeploymentStatusMsgOnUnarchiveResponse(MessageType msg, DeploymentContext deploymentContext) {
        addClusterTagifNotpresent(msg);
        ClusteringMessage responseMessage = (ClusteringMessage) JibxXMLUtility.unmarshallMessage(msg.getContent(), ClusteringMessage.class);
        msg.getFrom().getNodeId();
        StringBuilder errorMessage = new StringBuilder("Cluster App Un Archive failure on Standby/Slave Unit Node Id: "
                + msg.getFrom().getNodeId());
        String statusReason = responseMessage.getStatusReason();
        if (statusReason != null) {
            errorMessage.append("\n" + statusReason);
        }
        errorMessage.append("\nNeed to do App/Sensor Configuration Rollback " + "\nApp/Sensor config apply fails on following slave nodes:"
                + msg.getFrom().getNodeId());
        updateFailedDeploymentStatusMsg(deploymentContext, errorMessage.toString(), statusReason);
    }


    /**
     * Without a rollback, and for types other than LINA-only and SSP-only, the LINA archive is
     * moved to the success archive name. With a rollback and a type other than LINA-only, it may
     * first be copied to the success name and is then moved to the failed name. Any other case
     * returns false without touching files.
     */
    public static boolean movePolicyBundle(DeploymentContext deploymentContext) {
        boolean moveStatus = false;
        // moveStatus1 holds the status of the policy-bundle copy done before the final move
        boolean moveStatus1 = true;
        if (null == deploymentContext.get("ROLLBACK_INITIATED")
                && deploymentContext.getDeploymentType() != EnumeratedDeploymentTypes.LINA_ONLY_DEPLOYMENT
                && deploymentContext.getDeploymentType() != EnumeratedDeploymentTypes.SSP_ONLY_DEPLOY) {
            String destPolicyBundleName = Constants.DEPLOY_PREFIX + Constants.SUCCESS_ARCHIVE_NAME;
            logger.info("Moving " + deploymentContext.get("DC_LINA_ARCHIVE_PATH") + " to "
                    + destPolicyBundleName + " on successful configuration Apply on Slave unit");
            moveStatus = DeploymentHelper
                    .movePolicyBundleToArchivePolicyBundle((String) deploymentContext.get("DC_LINA_ARCHIVE_PATH"),
                            destPolicyBundleName);
        } else if (null != deploymentContext.get("ROLLBACK_INITIATED")
                && deploymentContext.getDeploymentType() != EnumeratedDeploymentTypes.LINA_ONLY_DEPLOYMENT) {
            // The copy to the success name happens if IS_ROLLBACK_REQUIRED is present, or for a
            // normal deployment that failed in StandbyFinalize; when both apply, it is copied
            // twice.
            if (null != deploymentContext.get("IS_ROLLBACK_REQUIRED")) {
                String destPolicyBundleName = Constants.DEPLOY_PREFIX + Constants.SUCCESS_ARCHIVE_NAME;
                logger.info("Copying " + deploymentContext.get("DC_LINA_ARCHIVE_PATH") + " to "
                        + destPolicyBundleName + " on successful AppConf Apply but un-successful LinaApply on Slave unit");
                moveStatus1 = DeploymentHelper
                        .copyPolicyBundleToArchivePolicyBundle((String) deploymentContext.get("DC_LINA_ARCHIVE_PATH"),
                                destPolicyBundleName);
            }
            if (deploymentContext.getDeploymentType() == EnumeratedDeploymentTypes.NORMAL_DEPLOYMENT
                    && "com.cisco.ngfw.cd.phases.StandbyFinalize".equals(deploymentContext.get("FAILED_PHASE"))) {
                String destPolicyBundleName = Constants.DEPLOY_PREFIX + Constants.SUCCESS_ARCHIVE_NAME;
                logger.info("Copying " + deploymentContext.get("DC_LINA_ARCHIVE_PATH") + " to "
                        + destPolicyBundleName + " on Finalize failure to maintain Active and Standby config in sync");
                moveStatus1 = DeploymentHelper
                        .copyPolicyBundleToArchivePolicyBundle((String) deploymentContext.get("DC_LINA_ARCHIVE_PATH"),
                                destPolicyBundleName);
            }

            String destPolicyBundleName = Constants.DEPLOY_PREFIX + Constants.FAILED_ARCHIVE_NAME;
            logger.info("Moving " + deploymentContext.get("DC_LINA_ARCHIVE_PATH") + " to "
                    + destPolicyBundleName + " on un-successful configuration Apply on Slave unit");
            moveStatus = DeploymentHelper
                    .movePolicyBundleToArchivePolicyBundle((String) deploymentContext.get("DC_LINA_ARCHIVE_PATH"),
                            destPolicyBundleName);
            // True only when the move and any copy both succeeded.
            moveStatus = moveStatus && moveStatus1;
        } else {
            moveStatus = false;
            logger.debug("policy-bundle move not required.");
        }
        return moveStatus;
    }


    /**
     * Clean Up
     *
     * @param deploymentContext
     * @return true if cleanup is successful false if not successful
     */
    public static boolean cleanup(DeploymentContext deploymentContext) {
        // The deployment DB is removed first in every case. Archive files under /tmp are removed
        // only once a rollback is initiated: the success archive for app sync, and the plain
        // archive for other types except LINA-only. Returns true unless an exception occurs, even
        // when no files were found.
        boolean isCleanupSuccess = false;
        try {
            // Remove deployment db regardless of failure or success
            HelperUtils.cleanUpPolicyDeploymentDBOnSlaves(deploymentContext, Constants.DB_NAME, Constants.DEPLOY_PREFIX + "db");
            // Remove archive files once a rollback has been initiated
            if (null != deploymentContext.get("ROLLBACK_INITIATED")) {
                boolean isCurrentPolicyBundleCleanedUp = false;
                boolean isPolicyBundleCleanedUp = false;
                String cleanUpFilesPath = "/tmp/";
                if (EnumeratedDeploymentTypes.APP_SYNC_PROCESS == deploymentContext.getDeploymentType()) {
                    isCurrentPolicyBundleCleanedUp = FileOperations.cleanUpFiles(cleanUpFilesPath,
                            Constants.SUCCESS_ARCHIVE_NAME);
                } else if (deploymentContext.getDeploymentType() != EnumeratedDeploymentTypes.LINA_ONLY_DEPLOYMENT) {
                    isPolicyBundleCleanedUp = FileOperations.cleanUpFiles(cleanUpFilesPath, Constants.ARCHIVE_NAME);
                }
                if ((isPolicyBundleCleanedUp || isCurrentPolicyBundleCleanedUp)) {
                    logger.debug("Policy Bundle Archive Files are cleaned up successfully");
                } else {
                    logger.debug("Relevant files not found for clean up:" + cleanUpFilesPath + Constants.ARCHIVE_NAME + " or "
                            + cleanUpFilesPath + Constants.SUCCESS_ARCHIVE_NAME);
                }
            }
            isCleanupSuccess = true;
        } catch (Exception ex) {
            logger.error("Exception : " + ex);
        }
        return isCleanupSuccess;
    }


    public static boolean movePolicyBundleToArchivePolicyBundle(String linaArchivePath, String dest) {
        boolean status = false;
        // A null or missing source counts as success, so callers see true when there was nothing
        // to move.
        if (null != linaArchivePath && FileOperations.doesExist(linaArchivePath)) {
            status = FileOperations.move(linaArchivePath, dest);
            logger.debug("Successfully moved file from " + linaArchivePath + " to " + dest);
        } else {
            logger.debug("File does not exist. Skipping move");
            status = true;
        }
        return status;
    }


    public static boolean copyPolicyBundleToArchivePolicyBundle(String linaArchivePath, String dest) {
        boolean status = false;
        // Same rule as the move: a null or missing source returns true without copying.
        if (null != linaArchivePath && FileOperations.doesExist(linaArchivePath)) {
            status = FileOperations.copy(linaArchivePath, dest);
            logger.debug("Successfully moved file from " + linaArchivePath + " to " + dest);
        } else {
            logger.debug("File does not exist. Skipping move");
            status = true;
        }
        return status;
    }


    public static String getLinaVisiblePath() {
        return StringUtils.linaVisiblePath("");
    }


    /**
     * Only the presence of the key matters, not its value.
     */
    public static boolean hasLinaFileCopyFailedDuringBreak(DeploymentContext context) {
        if (context.get("DC_LINA_FILE_COPY_FAILED_DURING_BREAK") == null) {
            return false;
        } else {
            return true;
        }
    }


    /**
     * App sync uses the success archive name and every other type the plain name, the same choice
     * getTransactionIdFromArchive makes.
     */
    public static String findArchiveUsingDeployType(DeploymentContext context) {
        String archiveFile;

        if (context.getDeploymentType() == EnumeratedDeploymentTypes.APP_SYNC_PROCESS) {
            archiveFile = Constants.SUCCESS_ARCHIVE_NAME;
        } else {
            archiveFile = Constants.ARCHIVE_NAME;
        }
        return archiveFile;
    }


    /**
     * Off-box only. With enable_nice true and the default increment 10, cmd becomes sudo nice -n
     * 10 cmd. A non-numeric increment property throws NumberFormatException.
     */
    public static String checkAndAddNiceToCmd(String cmd) {
        // On-box: the command is returned without nice.
        if (!AppLauncher.isOffBox) {
            return cmd;
        }

        boolean isNiceEnabled = Boolean.valueOf(NgfwMgrPropUtil.getProperty("enable_nice", "false"));
        int nice_value = Integer.parseInt(NgfwMgrPropUtil.getProperty("nice_increment_value", "10"));

        String niceCommandWithOptionValue = "sudo nice -n " + nice_value + " ";

        if (isNiceEnabled) {
            cmd = niceCommandWithOptionValue + cmd;
            logger.info("Nice is enabled. Command = " + cmd);
        }
        return cmd;
    }


    /**
     * Puts the commands under SHOW_COMMANDS without saving the old list, sends them, and reports
     * only whether the send completed. The reply is logged, not checked, and any exception gives
     * false.
     */
    public static boolean executeShowCommands(Context context, String... commands)
            throws MessageHandlerException, TimeoutException, InterruptedException {
        CdMessageHandler msgHandler = CdMessageTypes.LINA_SHOW_COMMAND.getCdMessageHandler();

        String[] SHOW_COMMANDS = commands;
        context.put("SHOW_COMMANDS", SHOW_COMMANDS);

        Map<String, Object> showResponseMap = null;
        try {
            showResponseMap = msgHandler.sendCommandAndGetResponse(context,
                    Constants.DEFAULT_CMD_TIMEOUT);
            logger.debug("Show Command Output:" + showResponseMap);
            return true;
        } catch (Exception e) {
            logger.error("Error while executing Show Commands", e);
            return false;
        }
    }


    /**
     * Copies the current policy bundle and adds the current lina running config to it to create a rollback bundle.
     */
    public static boolean createManualRollbackPolicyBundle(DeploymentContext context, String transactionId,
                                                           String manualRollbackFileName, String sspRollbackContent) {
        // Steps: copy the success archive to the target name and unpack it into a fresh temp
        // folder. Next, back up the running config into the folder and optionally add SSP config
        // and info.json. Finally, repack the folder over the target file and delete the folder.
        logger.info("creating rollback policy bundle from current-policy-bundle");
        long startTime = System.currentTimeMillis();
        boolean status = false;

        logger.info("Started create manual rollback bundle at timestamp:" + startTime);

        try {
            // check for current physical policy-bundle
            File cpb = new File(Constants.DEPLOY_PREFIX + Constants.SUCCESS_ARCHIVE_NAME);

            // Without the success archive there is nothing to base the bundle on, so false is
            // returned.
            if (!cpb.exists()) {
                logger.error("Current policy bundle does not exist");
                return false;
            }
            FileOperations.copy(Constants.DEPLOY_PREFIX + Constants.SUCCESS_ARCHIVE_NAME, manualRollbackFileName);

            File tarFile = Paths.get(manualRollbackFileName).toFile();

            // If there is already a remnant of old manual_rollback folder, delete it and recreate
            if (FileOperations.doesExist(Constants.MANUAL_ROLLBACK_TEMP)) {
                // The old temp folder is removed first, so stale files are not packed into the new
                // bundle.
                FileOperations.removeDirectory(Constants.MANUAL_ROLLBACK_TEMP);
            }

            //Recreate Manual rollback folder
            File destination = new File(Constants.MANUAL_ROLLBACK_TEMP);
            // check for extension of the file if it is correct extract to the required path
            if (tarFile.getName().endsWith(".tgz")) {
                // Only a target name ending in .tgz is processed; any other name leaves the copied
                // archive as it is and returns false.
                logger.debug("Its either " + ".tgz" + " or " + ".tar.gz" + " file : "
                        + tarFile.getAbsolutePath());
                TarUtil.extractTarFile(tarFile, destination);
                logger.debug("Able to extract file " + tarFile.getAbsolutePath() + " to "
                        + Constants.MANUAL_ROLLBACK_TEMP + " successfully");
                logger.debug("Copy command to backup running config:" + Constants.RUNNING_CONFIG_COPY_COMMAND);

                // The running-config copy command and show checksum go to LINA together. A failed
                // send returns false and leaves the temp folder, which the next run removes.
                String[] cli = {Constants.RUNNING_CONFIG_COPY_COMMAND, "show checksum"};
                status = DeploymentHelper.executeShowCommands(context, cli);
                if (!status) {
                    logger.error("Failed to take lina backup");
                    return status;
                }
                LinuxSystemCommand sysCommandExecutor = new LinuxSystemCommand();
                logger.debug("mv running config to deploy path:" + Constants.RUNNING_CONFIG_BACKUP_MV_COMMAND);
                // A system command then moves the backup file into the bundle folder; its result
                // is only logged.
                LinuxSystemCommand.CommandResult result = sysCommandExecutor
                        .systemCmdWithOutput(Constants.RUNNING_CONFIG_BACKUP_MV_COMMAND);
                logger.debug("Backup taken for running-config" + result.outputStr);
                // update ssp rollback file
                if (Util.isKP() && transactionId != null) {
                    // On KP with a transaction id and SSP content, the SSP ini file in the
                    // bundle's pkg folder is rotated if present, and the content is appended with
                    // a size argument of 5,000,000.
                    String ssprollback = sspRollbackContent;
                    if (ssprollback != null) {
                        String sspFileName = Paths.get(Constants.MANUAL_ROLLBACK_TEMP + "pkg",
                                Constants.SSP_INI_CONFIG).toString();

                        File sspConfig = new File(sspFileName);
                        if (FileOperations.doesExist(sspConfig.getAbsolutePath())) {
                            // Rotating existing file for data backup
                            FileOperations.rotateFile(sspConfig.getAbsolutePath());
                            logger.info("Clearing existing file: " + sspFileName);
                        } else {
                            logger.info("File: " + sspFileName + " doesn't exist.");
                        }
                        // append to file if backup taken with rotate options
                        FileOperations.appendToFile(sspConfig.getAbsolutePath(), ssprollback, 5 * 1000 * 1000L);
                    }
                }
                // Fetching info from database
                DeploymentContextRecord deploymentContextRecord = DeploymentContextDBHandler.getInstance().
                        fetchLatestAppConfApplySuccessfulDeployment();
                // info.json is written only when the latest successful deployment was not a manual
                // rollback. It holds the transaction id, the record's DB version as TIMESTAMP, and
                // PARTIAL_SUCCESS: 1 when the stored context JSON holds IS_ROLLBACK_REQUIRED
                // false, else 0.
                if (null != deploymentContextRecord && !deploymentContextRecord.getDeploymentType().equals(EnumeratedDeploymentTypes.MANUAL_ROLLBACK.toString())) {
                    Map<String, String> infoMap = new HashMap<>();
                    infoMap.put("TRANSACTION_ID", String.valueOf(deploymentContextRecord.getTransactionId()));
                    infoMap.put("TIMESTAMP", String.valueOf(deploymentContextRecord.getDbVersion()));
                    String contextMapData = deploymentContextRecord.getContextMapData();

                    if (null != contextMapData && contextMapData.contains("\"IS_ROLLBACK_REQUIRED\":false")) {
                        infoMap.put("PARTIAL_SUCCESS", "1");
                    } else {
                        infoMap.put("PARTIAL_SUCCESS", "0");
                    }
                    ObjectMapper objectMapper = new ObjectMapper();
                    String json = objectMapper.writeValueAsString(infoMap);
                    logger.debug("Observed deployment type: " + deploymentContextRecord.getDeploymentType() + ". Writing info.json: " + json);

                    File infoFile = new File(Constants.MANUAL_ROLLBACK_TEMP + "info.json");
                    // A write failure is logged, and the bundle is still packed.
                    try (FileWriter fw = new FileWriter(infoFile)) {
                        fw.write(json);
                    } catch (IOException e) {
                        logger.error("Exception while writing into info file " + e);
                    }
                } else {
                    logger.debug("Skipping info.json creation for deployment type: " + (null != deploymentContextRecord ?
                            deploymentContextRecord.getDeploymentType() : "NULL Deployment Context Record"));
                }
                List<File> listOfFiles = new ArrayList<>();
                // Every file under the folder is listed and packed relative to the temp path,
                // replacing the copied tar.
                FileOperations.getListOfFilesInDirectory(destination, listOfFiles);
                logger.debug("Number of files in the location : " + destination + " are : " + listOfFiles.size());
                // create tar file of manual rollback bundle
                FileOperations.createTarFile(tarFile, Constants.MANUAL_ROLLBACK_TEMP,
                        listOfFiles.toArray(new File[0]));
                logger.debug("Successfully created rollback bundle: " + tarFile.getAbsolutePath() + " and its size is : "
                        + tarFile.length());
                listOfFiles = new ArrayList<>();
                //delete Manual rollback temp folder to avoid stale files being left out
                FileOperations.removeDirectory(Constants.MANUAL_ROLLBACK_TEMP);
                status = true;
            }
        } catch (Exception ex) {
            // Any exception returns false; the temp folder may remain until the next run removes
            // it.
            logger.error("Exception : ", ex);
            logger.debug("Unable to create tar file rollback bundle");
            status = false;
        }
        long endTime = System.currentTimeMillis();
        logger.info("End create manual rollback bundle at timestamp: " + endTime);
        logger.info("Manual Rollback Bundle in: " + (endTime - startTime));
        return status;
    }


    /**
     * Returns true only when a bundle was created or an existing one is accepted; every skip path
     * returns false.
     */
    public static boolean conditionalConfigBackup(DeploymentContext context, EnumeratedDeploymentTypes dType, String sspRollbackContent) {
        boolean status = false;

        try {
            logger.info("Trying to create rollback bundle for dType=" + dType);

            // On-box deployments never take a backup here.
            if (!com.cisco.ngfw.AppLauncher.isOffBox) {
                logger.info("Skip taking Config Backup for on-box deployment");
                return status;
            }

            // Types in SKIP_BACKUP_DTYPES leave existing bundles untouched.
            if (SKIP_BACKUP_DTYPES.contains(dType)) {
                logger.info("Skip taking Config Backup for dType = " + dType);
                return status;
            }
            logger.info("starting backup");

            // The bundle name is formatted with the transaction id found in the current success
            // archive.
            String transactionId = FileOperations.findTransactionIdFromPolicyBundleTar(Constants.DEPLOY_PREFIX + Constants.SUCCESS_ARCHIVE_NAME);
            String manualRollbackFileName = String.format(Constants.MANUAL_ROLLBACK_ARCHIVE_PATH, transactionId);
            // If a rollback bundle for last good policy config exists, don't create
            if (!SKIP_CREATE_BACKUP_DTYPES.contains(dType) &&
                    validRollbackBundleExists(context.transactionId)) {
                // For types outside SKIP_CREATE_BACKUP_DTYPES, a recorded SSP-only deployment for
                // the context's transaction id counts as an existing bundle, and true is returned
                // without creating one.
                status = true;
                logger.info(" manual rollback already created for the previous good config transaction: " + transactionId);
            } else {
                // If this file exists, skip creation of manual rollback bundle
                if (Files.exists(Paths.get(Constants.NO_MANUAL_ROLLBACK_BUNDLE_CREATION_FILE))) {
                    // The marker file blocks creation entirely, leaving older bundles in place and
                    // returning false.
                    logger.info("First deployment post registration is not successful..Hence skipping manual rollback bundle creation");
                } else {
                    // remove previous backup files
                    logger.debug("removing previous backup file..");
                    // Old bundles are deleted before the type check, so the BECOME_* types end
                    // with no bundle and return false.
                    FileOperations.deleteFilesMatchingPattern(Constants.DEPLOY_PREFIX, Constants.MANUAL_ROLLBACK_FILE_NAME);

                    if (!SKIP_CREATE_BACKUP_DTYPES.contains(dType)) {
                        logger.debug("creating manual-rollback-bundle for dType = " + dType);
                        status = createManualRollbackPolicyBundle(context, transactionId, manualRollbackFileName, sspRollbackContent);
                    } else {
                        logger.info("Skip creating manual rollback bundle for dType = " + dType);
                    }
                }
            }
        } catch (Exception e) {
            logger.error("Error creating manual rollback bundle :", e);
        }
        return status;
    }


    /**
     * Only KP devices can report true, and only when a record exists for this transaction id with
     * type SSP_ONLY_DEPLOY.
     */
    private static boolean validRollbackBundleExists(long transactionId) {
        boolean status = false;
        // A recorded SSP-only deployment for this transaction means the bundle need not be created again
        if (Util.isKP()) {
            DeploymentContextRecord prevDeployment = DeploymentContextDBHandler.getInstance().fetchDeploymentContextRecordByTrIdAndDtype(transactionId, EnumeratedDeploymentTypes.SSP_ONLY_DEPLOY.toString());
            if (prevDeployment != null) {
                status = true;
            }
        }
        logger.debug("is skipManualRollbackBundle " + status);
        return status;
    }


    /**
     * Calls apachectl command using {@link LinuxSystemCommand} to get the http service status
     *
     * @return True if http service is up otherwise false
     * @throws InterruptedException
     */
    public static boolean checkHttpServiceStatus() throws InterruptedException {
        // Runs apachectl piped to grep, with sudo on-box, giving each run a limit of 5000; the
        // service is up when the output contains already running. With the default properties it
        // tries twice, sleeping 5000 ms after each failed check, including the last.
        try {
            int count = 0;
            LinuxSystemCommand command = new LinuxSystemCommand();
            long MAX_COUNT = Long.valueOf(NgfwMgrPropUtil.getInt("ssp.check-http-service-status-count", 2));
            long SLEEP_TIME = Long.valueOf(NgfwMgrPropUtil.getInt("ssp.check-http-service-status-sleep-time", 5000));
            String CHECK_HTTP_SERVICE_STATUS;
            if(HelperUtils.isOnBox()) {
                CHECK_HTTP_SERVICE_STATUS = "sudo /usr/sbin/apachectl | grep httpd";
            }
            else{
                CHECK_HTTP_SERVICE_STATUS = "/usr/sbin/apachectl | grep httpd";
            }
            String SERVICE_RUNNING = " already running";

            while (count < MAX_COUNT) {
                LinuxSystemCommand.CommandResult result = command.systemCmdWithOutputAndTimeout(5000L, CHECK_HTTP_SERVICE_STATUS);
                if (null != result.outputStr && result.outputStr.contains(SERVICE_RUNNING)) {
                    logger.info("http service is up : " + result.outputStr);
                    return true;
                }
                Thread.sleep(SLEEP_TIME);
                count++;
                if(count == MAX_COUNT && null != result.outputStr) {
                    logger.error("http service is down even after retries: " + result.outputStr);
                }
            }
            // The loop ran out of tries; interrupts are rethrown below, while other exceptions are
            // logged and give false.
            return false;
        } catch (InterruptedException e) {
            logger.error("InterruptedException while fetching http service status in sspApply", e);
            throw e;
        } catch (Exception e) {
            logger.error("Error while fetching http service status in sspApply", e);
        }
        return false;
    }


    /**
     * Marks failure, then sends App-Sync-Done with status 2 and the reason.
     */
    public static void handleNJFailuresOnMasterAndSendAppSyncDoneMsg(DeploymentContext context, String error) {
        context.setDeploymentStatus(DeploymentStatus.Status.FAILURE.toString());
        sendAppSyncDoneWithFailure(context, error);
    }


    /**
     * Reads the file line by line, adding a newline after each line, and sends the text as one
     * REST PUT; a file that cannot be opened leaves json null and returns false.
     */
    public static boolean applySspConfigFromFile(DeploymentContext context, String sspDBFileName) {

        String sCurrentLine;
        BufferedReader br = null;
        StringBuilder json = null;
        try {
            br = new BufferedReader(new FileReader(sspDBFileName));
            json = new StringBuilder();
            while ((sCurrentLine = br.readLine()) != null) {
                json.append(sCurrentLine);
                json.append("\n");
            }
            br.close();
        } catch (Exception ex) {
            logger.error("Exception : " + ex);
        } finally {
            try {
                br.close();
            } catch (Exception ex) {
                logger.error("Exception in final : " + ex);
            }
        }
        if (json != null && json.toString() != null) {
            logger.debug("SSP config read from file = " + json.toString());
            RestRequest restRequest = new RestRequest();
            restRequest.setRequest(json.toString());
            // App sync first requires the http service. If it is down, IsHttpServiceFailure is set
            // to true in the context and false is returned; an interrupt also returns false.
            if (context.getDeploymentType() == EnumeratedDeploymentTypes.APP_SYNC_PROCESS) {
                boolean isHttpUp = false;
                try {
                    isHttpUp = DeploymentHelper.checkHttpServiceStatus();
                } catch (InterruptedException e) {
                    return false;
                }
                if (!isHttpUp) {
                    context.put("IsHttpServiceFailure", true);
                    return false;
                }
            }
            SspRestCommunicator.getInstance().handlePutRequest(restRequest);
            // Success means the PUT produced a non-empty response.
            if (null != restRequest.getResponse() && !restRequest.getResponse().isEmpty()) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }


    /**
     * The master id is taken from the sender node of this message, and the inter-node id from its
     * payload.
     */
    public static void setInterNodeMsgIdAndMasterNodeId(MessageType msg, DeploymentContext deploymentContext) {
        ClusteringMessage clusteringMsg = null;
        clusteringMsg = parseclusteringMessage(msg);
        deploymentContext.put("DC_INTER_NODE_MSG_ID", clusteringMsg.getInterNodeMsgId());
        deploymentContext.put("DC_MASTER_NODE_ID", msg.getFrom().getNodeId());
    }


    public static boolean waitForMaster(PhaseWaitNotify phaseWaitNotify, String phase, DeploymentContext context) {
        // App sync returns true at once. Other types block on holdTillDone until notified, and an
        // interrupt returns false.
        if (context.getDeploymentType() == EnumeratedDeploymentTypes.APP_SYNC_PROCESS)
            return true;
        boolean status = true;
        try {
            logger.info(phase + "Phase - Waiting for active device to take action");
            phaseWaitNotify.holdTillDone();
            logger.info(phase + "Phase - Out of the infinite wait");
        } catch (InterruptedException e) {
            logger.error(phase + "Phase is interrupted", e);
            status = false;
        }
        return status;
    }


    public static void createPolicyRollbackFile(DeploymentContext context, DeploymentStatus deploymentStatus) {
        // The end timestamp starts as -1. The context is saved to the DB before the status file is
        // written, and formRollbackDeploymentStatus reads both timestamps back from the context.
        context.put("POLICY_ROLLBACK_START_TIMESTAMP", deploymentStatus.getTimestamp());
        context.put("POLICY_ROLLBACK_END_TIMESTAMP", -1);
        DeploymentContextDBHandler.getInstance().saveDeploymentContext(context);
        StateStore.getStateStoreInstance().savePolicyRollbackStatus(Constants.POLICY_ROLLBACK_STATUS_FILE, formRollbackDeploymentStatus(context, deploymentStatus));
    }


    public static RollbackDeploymentStatus formRollbackDeploymentStatus(DeploymentContext context, DeploymentStatus deploymentStatus) {
        // Applier info comes from the context, or from applyer_version_info in the policy DB when
        // the context has none; info found there is cached back into the context.
        RollbackDeploymentStatus rollbackDeploymentStatus = new RollbackDeploymentStatus(deploymentStatus);
        Map<String, String> applierInfoMap = context.getApplierInfoMap();
        DeploymentDbHandler deploymentDbHandler = null;
        try {
            if (null == applierInfoMap || applierInfoMap.isEmpty()) {
                logger.info("Applyer info map is empty or null. Fetching applyer_version_info");
                deploymentDbHandler = new DeploymentDbHandler();
                deploymentDbHandler.connect(Util.relocate(context.getPolicyDbPath()));
                applierInfoMap = deploymentDbHandler.getApplyerVersionInfo();
                if (null != applierInfoMap && !applierInfoMap.isEmpty()) {
                    context.setApplierInfoMap(applierInfoMap);
                }
            }
            // The vdbInfo text has the form { appVersion : A, navlVersion : B}, and the SRU
            // checksum is taken from the same map.
            String vdbInfo = "{ appVersion : " + applierInfoMap.get("app_version") + ", navlVersion : " + applierInfoMap.get("navl_version") + "}";
            rollbackDeploymentStatus.setVdbInfo(vdbInfo);
            rollbackDeploymentStatus.setSruCheckSum(applierInfoMap.get("sru_md5sum"));
        } catch (Exception exception) {
            // A lookup failure is logged and the rest of the status is still filled; the DB handle
            // is closed in finally when one was opened.
            logger.error("Error while fetching applyer_version_info", exception);
        } finally {
            if (null != deploymentDbHandler) {
                deploymentDbHandler.disconnect();
            }
        }
        // The rollback id uses the value cached by an earlier info-file read when present;
        // otherwise the info file is read, which gives Long.MIN_VALUE on failure.
        rollbackDeploymentStatus.setRollbackTransactionId((null != context.get("POLICY_ROLLBACK_TRANSACTION_ID_FROM_INFO_FILE") ? ((Long) context.get("POLICY_ROLLBACK_TRANSACTION_ID_FROM_INFO_FILE")).longValue()
                : DeploymentHelper.getTransactionIdForPolicyRollbackFromBundledFile(context)));
        rollbackDeploymentStatus.setRollbackStatus(rollbackDeploymentStatus.getStatus());
        // The timestamps go through String.valueOf, so both the Integer -1 and Long values parse.
        rollbackDeploymentStatus.setRollbackStartTimestamp(Long.parseLong(String.valueOf(context.get("POLICY_ROLLBACK_START_TIMESTAMP"))));
        rollbackDeploymentStatus.setRollbackEndTimestamp(Long.parseLong(String.valueOf(context.get("POLICY_ROLLBACK_END_TIMESTAMP"))));
        // The last transaction id comes from the latest deployment that was not a policy rollback.
        rollbackDeploymentStatus.setRollbackLastTransactionId(DeploymentContextDBHandler.getInstance().fetchLatestNonPolicyRollbackDeploymentContext().getTransactionId());
        return rollbackDeploymentStatus;
    }


    /**
     * Builds a CONFIG_XML_REQUEST with one CLI line, id 0, reading cluster remove unit <name>,
     * merged, with errors set to continue; unit n2 gives cluster remove unit n2. No address or
     * message id is set here.
     */
    public static MessageType createNodeExpulsionRequest(String unitName) {
        String CONTINUE = "continue";
        String MERGE = "merge";
        String LINA_CONFIGURATION_REQ_MESSAGE = "CONFIG_XML_REQUEST";

        ConfigDataType configDataType = new ConfigDataType();

        ArrayList<CliType> list = new ArrayList<CliType>();
        CliType obj = new CliType();

        obj.setId(Integer.toString(0));
        obj.setString("cluster remove unit " + unitName);

        list.add(obj);
        configDataType.setCliList(list);
        configDataType.setConfigAction(MERGE);
        configDataType.setErrors(CONTINUE);
        MessageType configurationMsg = new MessageType();
        String configDataContent = JibxXMLUtility.marshallMessage(configDataType);
        configurationMsg.setContent(configDataContent);
        configurationMsg.setName(LINA_CONFIGURATION_REQ_MESSAGE);
        return configurationMsg;
    }


    public static void appendDetailsOfNonRespondingSlavesToDeploymentStatus(Map<Integer, ClusteringMessage> successClusterAppConfApplyResponseNodes, Map<Integer, ClusteringMessage> failureClusterResponseNodes, DeploymentContext deploymentContext) {
        // Each slave that answered with neither success nor failure gets one log line. Removing
        // ids from keySet also drops those entries from the fetched map, and only the remaining
        // ids are looked up afterwards. For example, slaves 2, 3 and 4 with success from 2 and
        // failure from 3 log only 4.
        Set<Integer> successNodeIds = successClusterAppConfApplyResponseNodes.keySet();
        Set<Integer> failedNodeIds = failureClusterResponseNodes.keySet();
        HashMap<Integer, NodeDetails> nodeIdToDetailsMap = NodeDetailsDBHandler.getInstance().fetchSlaveNodeIdToDetailsMap();
        Set<Integer> slaveNodeIdSet = nodeIdToDetailsMap.keySet();
        slaveNodeIdSet.removeAll(successNodeIds);
        slaveNodeIdSet.removeAll(failedNodeIds);

        for (int nodeId : slaveNodeIdSet) {
            NodeDetails nodeDetails = nodeIdToDetailsMap.get(nodeId);
            String unitName = nodeDetails.getNodeName();
            DeploymentStatus deploymentStatusMsg = deploymentContext.getDeploymentStatusMsg();
            deploymentStatusMsg.appendLog("Cluster hold timeout because of " + unitName + " not sending any response");
        }
    }


    /**
     * The node id is the sender's address, and the version comes from the payload.
     */
    public static void updateNodeDetailsTblFromHeartbeatMsg(MessageType msg) {
        ClusteringMessage clusteringMsg = DeploymentHelper.parseclusteringMessage(msg);
        int nodeId = msg.getFrom().getNodeId();
        String deviceVer = clusteringMsg.getDeviceSoftwareVersion();
        logger.debug("Device version retrieved from " + msg.getName() + " is " + deviceVer);
        NodeDetailsDBHandler.getInstance().updateFromHearbeat(nodeId, deviceVer);
    }


    /**
     * Reads TRANSACTION_ID from the policy rollback info JSON and caches it in the context;
     * returns Long.MIN_VALUE when reading or parsing fails.
     */
    public static long getTransactionIdForPolicyRollbackFromBundledFile(DeploymentContext context) {
        long transactionId = Long.MIN_VALUE;
        ObjectMapper mapper = new ObjectMapper();
        Map<String, String> policyRollbackInfoMap;
        try {
            policyRollbackInfoMap = mapper.readValue(new File(Constants.POLICY_ROLLBACK_INFO_FILE_PATH), new TypeReference<Map<String, String>>() {
            });
            transactionId = Long.parseLong(policyRollbackInfoMap.get("TRANSACTION_ID"));
            logger.debug("Policy Rollback Transaction Id read from file: " + transactionId);
            context.put("POLICY_ROLLBACK_TRANSACTION_ID_FROM_INFO_FILE", transactionId);
        } catch (Exception e) {
            logger.error("Exception while reading file " + Constants.POLICY_ROLLBACK_INFO_FILE_PATH + " for policy rollback. ", e);
        }
        return transactionId;
    }


    /**
     * Builds the config message, stores it under CONFIG_XML, sends it with a timeout of 1800, and
     * checks CONFIG_XML_RESPONSE through handleConfigResponse. Every exception is logged and
     * rethrown.
     */
    public static String sendConfiguration(List<String> cli, boolean purgeHitCount, DeploymentContext deploymentContext) throws Exception {
        try {
            MessageType configurationMsg = LinaHelper.prepareConfigurationMsg(cli, purgeHitCount);
            deploymentContext.put("CONFIG_XML", configurationMsg);
            CdMessageHandler cdMessageHandler = CdMessageTypes.LINA_CONFIGURATION_REQ_MESSAGE.getCdMessageHandler();
            Map<String, Object> configXMLResponseMap = cdMessageHandler.sendCommandAndGetResponse(deploymentContext, 1800);
            MessageType messageType = (MessageType) configXMLResponseMap.get("CONFIG_XML_RESPONSE");
            return handleConfigResponse(deploymentContext, messageType);
        } catch (MessageHandlerException mhe) {
            logger.error("Exception occurred in sendConfiguration due to", mhe);
            throw mhe;
        } catch (InterruptedException ie) {
            logger.error("Exception occured in sendConfiguration due to ", ie);
            throw ie;
        } catch (Exception e) {
            logger.error("Exception occurred in sendConfiguration due to ", e);
            throw e;
        }
    }


    /**
     * Checks whether the disabled event (S2) was received during node auto rejoin, by reading back
     * the node auto rejoin state.
     *
     * @return true if disabled event was received during node auto rejoin
     */
    public static boolean isDisabledDuringAutoNodeRejoin() {
        // True only when a rejoin state exists, at least one retry has run, and the cluster was
        // enabled in that state.
        logger.info("Checking if disabled-event(S2) is received during a AutoNodeRejoin");
        NodeAutoRejoinState stateFile = StateStore.getStateStoreInstance().loadNodeAutoRejoinState();
        if(stateFile != null && stateFile.getCurrentRetry()>0 && stateFile.isClusterEnabled()) {
            return true;
        }
        logger.info("Disabled event(S2) was NOT received as part of AutoNodeRejoin");
        return false;
    }


    /**
     * Reads node auto rejoin state file and schedules retry of trigger auto rejoin
     */
    public static void processDisabledDuringAutoNodeRejoin() {
        // Expects an existing state, as checked by isDisabledDuringAutoNodeRejoin. Below the
        // maximum, restart and cluster-enabled are cleared and saved, and a retry with the count
        // plus one is scheduled after the stored wait. At the maximum the state is deleted. For
        // example, retry 2 of 3 schedules try 3, while retry 3 of 3 deletes the state.
        boolean isRestart = false;
        boolean isClusterEnabled = false;
        NodeAutoRejoinState stateFile = StateStore.getStateStoreInstance().loadNodeAutoRejoinState();
        logger.info("Disabled event(S2) was received as part of AutoNodeRejoin, try:" + stateFile.getCurrentRetry());
        if(stateFile.getCurrentRetry()<stateFile.getMaxRetryCount()) {
            logger.info("AutoNodeRejoin attempt=" + stateFile.getCurrentRetry() + " - Max retries=" + stateFile.getMaxRetryCount()
                    + " not exhausted. Will retry again");
            int newReattemptCount = stateFile.getCurrentRetry()+1;
            stateFile.setRestart(isRestart);
            stateFile.setClusterEnabled(isClusterEnabled);
            StateStore.getStateStoreInstance().saveNodeAutoRejoinState(stateFile);
            logger.info("Rescheduling auto rejoin on current slave node after " + stateFile.getRetryWaitTime() + " sec, try:"
                            + newReattemptCount+", isRestart="+isRestart);
            RegistryUtil.getInstance().scheduleNodeAutoRejoin(stateFile.getMaxRetryCount(),
                    stateFile.getRetryWaitTime(), newReattemptCount, isRestart, isClusterEnabled);
        }
        else {
            logger.info("AutoNodeRejoin attempts exhausted. Not retrying anymore");
            StateStore.getStateStoreInstance().deleteNodeAutoRejoinState();
        }
    }


    /**
     * Cancels further node auto rejoin retries when a rejoin is running but has not enabled the cluster.
     * @param msg Incoming message from master
     */
    public static void checkAndCancelNodeAutoRejoinJob(MessageType msg) {
        // Cancels only while retries remain and the rejoin has not enabled the cluster.
        NodeAutoRejoinState stateFile = StateStore.getStateStoreInstance().loadNodeAutoRejoinState();
        if(stateFile != null && stateFile.getCurrentRetry()<stateFile.getMaxRetryCount()
                && !stateFile.isClusterEnabled()) {
            logger.info("When AutoNodeRejoin was running, got "+ msg.getName() +
                    " with Dtype=AppSync from Master. But cluster was not enabled as part of AutoNodeRejoin. Hence, stopping further AutoNodeRejoin retries");
            RegistryUtil.getInstance().cancelNodeAutoRejoin(true);
        }
    }


    /**
     * Checks whether a heartbeat received on the standby carries a session id different from the
     * one stored in the deployment context.
     * @param msg received message
     * @param context current deployment context
     * @return true if the current deploy/node join should be aborted
     */
    public static boolean checkSessionMismatchOnStandby(MessageType msg, DeploymentContext context) {
        // Any message other than a heartbeat returns false at once.
        if (msg != null && !"Cluster-Register-Heartbeat".equalsIgnoreCase(msg.getName()) ) {
            return false;
        }
        // Only an in-progress deployment on an HA standby compares session ids, and the result is
        // true only when both ids exist and differ, e.g. a stored 5 against a received 6. A
        // heartbeat without a session id, or a context without one, returns false.
        if (context != null && (context.getDeploymentStatus().equalsIgnoreCase(DeploymentStatus.Status.INPROGRESS.toString()))) {
            EnumeratedDeploymentModes dMode = context.getDeploymentMode();
            if (dMode == EnumeratedDeploymentModes.HA_STANDBY) {
                ClusteringMessage clusteringMsg = DeploymentHelper.parseclusteringMessage(msg);
                Long sessionIdFromMessage = clusteringMsg.getSessionId();
                if (sessionIdFromMessage != null && (context.containsKey("SESSION_ID"))) {
                    Long sessionIdFromContext = (Long) context.get("SESSION_ID");
                    logger.info(String.format("Comparing heartbeat Message [ sessionId %s], Store [ sessionId %s]",
                            sessionIdFromMessage, sessionIdFromContext));
                    if (sessionIdFromMessage.equals(sessionIdFromContext)) {
                        return false;
                    } else {
                        logger.info("Aborting current deploy/node join as heartbeat with new sessionId has been received");
                        return true;
                    }
                } else {
                    logger.info("Heartbeat received from an old version control/active node. Aborting current deploy/node join");
                    return false;
                }
            }
        }
        return false;
    }



    /**
     * Checks whether the peer node (master/slave) supports a particular feature
     * @param peerNodeId - Node id of the peer device
     * @param feature - Feature to check for support on peer
     * @return TRUE if peer node supports the feature, FALSE otherwise
     */
    public static boolean checkFeatureSupportOnPeer(int peerNodeId, String feature) {
        String peerSwVersion;
        NodeDetails peerNodeDetails;
        // Node id 254 stands for all slave nodes
        if(peerNodeId == 254) {
            // For 254, every row from fetchNodeDetails must carry a version that supports the
            // feature; one missing or unsupported version, or an empty list, gives false.
            boolean allNodesSupport = false;
            List<NodeDetails> nodeDetailsList = NodeDetailsDBHandler.getInstance().fetchNodeDetails();
            for (ListIterator<NodeDetails> iterator = nodeDetailsList.listIterator(); iterator.hasNext(); ) {
                allNodesSupport = true;
                peerSwVersion = iterator.next().getDeviceVersion();
                if(peerSwVersion == null || !StringUtils.isFeatureSupported(feature, peerSwVersion)) {
                    logger.info("Disabling " + feature + " as peer has version " + peerSwVersion);
                    allNodesSupport = false;
                    break;
                }
            }
            if(allNodesSupport) {
                logger.debug("All slave nodes support" + feature + " in clustering-msg");
                return true;
            }
            return false;
        }
        // Otherwise check the single peer node
        peerNodeDetails = NodeDetailsDBHandler.getInstance().fetchNodeDetailsById(peerNodeId);
        // Otherwise the single peer row must exist and carry a supporting version; a missing row
        // or version gives false.
        if(peerNodeDetails != null) {
            peerSwVersion = peerNodeDetails.getDeviceVersion();
            if (peerSwVersion != null && StringUtils.isFeatureSupported(feature, peerSwVersion)) {
                logger.debug("Peer node supports " + feature + " in clustering-msg");
                return true;
            }
            logger.info("Disabling "+feature+" as peer version details not present in DB " + peerNodeId);
            return false;
        }
        logger.info("Disabling "+feature+" as peer details not present in DB " + peerNodeId);
        return false;
    }
}
