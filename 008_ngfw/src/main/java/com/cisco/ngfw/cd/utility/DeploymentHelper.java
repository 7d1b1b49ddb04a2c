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

// Deployment helper utilities for building, sending and handling
// cluster and configuration messages, plus related status updates.
public class DeploymentHelper {

	private static Logger logger = Logger.getLogger(DeploymentHelper.class);

	public static String configFilePath = "";

	public static final String PREPARE = " PREPARE ";

	private static final String DEPLOY_PREFIX = "/var/cisco/deploy/";
	private static final String perlPath = " ";
	public LinuxSystemCommand.CommandResult cmdResult = null;

	public int SUCCESS = 0;
	public int FAILURE = 1;

	private static final String lina_masterSwitch = "Command ignored, please try again in a few moments";
	
	/**
	 * These sets are filled once in the static blocks below.
	 */
	private static HashSet<EnumeratedDeploymentTypes> SKIP_CREATE_BACKUP_DTYPES = new HashSet<EnumeratedDeploymentTypes>();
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
	
	private static MessageRouter msgRouter;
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
        boolean isMulticast = false;
        if (request.getTo() == null) {
            isMulticast = false;
        } else {
            // node id 254 addresses all nodes
            isMulticast = request.getTo().getNodeId() == 254;
        }
        RegistryUtil.getInstance().getRequestResponseMessageMap().updateMsgIdAndStoreIt(request, isMulticast ? 1 : 0, processResponse);
    }
	
	public static String getPerlAppScriptPath() {
		return Constants.APP_PERL_SCRIPT_PATH;
	}

	public static String getPerlPath() {
		return perlPath;
	}

	public static String getDeploymentPath(StartDeployment startDeploymentMessage) {
		logger.info("Into getDeploymentPath :: " + startDeploymentMessage.getDeploymentPath() + "/" + startDeploymentMessage.getDeploymentDatabase());
		// Joins the path and database name with "/". A null part prints as "null".
		return startDeploymentMessage.getDeploymentPath() + "/" + startDeploymentMessage.getDeploymentDatabase();
	}	
	
	public static void sendDeploymentStatusUpdate(DeploymentStatusUpdate deploymentStatusUpdateMessage) {
		getMsgRouter().getCcmCommunicator().sendDeploymentStatusUpdate(deploymentStatusUpdateMessage);				
	}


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
	
	public static void sendDeploymentStatus(DeploymentStatus status, DeploymentContext context) {
        getMsgRouter().getCcmCommunicator().sendDeploymentStatus(status, context);
    }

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

		logger.info("AppCommunicatorImpl : createClusterAppConfiApplyStatusMessage : Creating Cluster App Config Apply message : " + messageName);
		
		MessageType clusterAppConfigApplyStatus = new MessageType();

		clusterAppConfigApplyStatus.setName(messageName);
		
		clusterAppConfigApplyStatus.setMessageId(messageId);
		
        //Use 0,1 FromAddress for all ConfigDispatcher messages
        AddressType fromAddress = getAddressType(0, 1);
        // The sender uses the local node id from the freshly loaded HA state.
        fromAddress.setNodeId(state.getNodeId());
        clusterAppConfigApplyStatus.setFrom(fromAddress);
		
		//Use 1,1 ToAddress for all ConfigDispatcher messages
        AddressType toAddress = getAddressType(1, 1);
        //Set Remote Node Id
        toAddress.setNodeId(state.getNodeId() == 0 ? 1 : 0);
        clusterAppConfigApplyStatus.setTo(toAddress);
        
		clusterAppConfigApplyStatus.setContent(jsonString);
		
		logger.debug("AppCommunicatorImpl : createClusterResponseMessage : Created Cluster App Config Apply message Name : "
				+ clusterAppConfigApplyStatus.getName());
		logger.debug("AppCommunicatorImpl : createClusterResponseMessage : Created Cluster App Config Apply message Content: "
				+ clusterAppConfigApplyStatus.getContent());
		return clusterAppConfigApplyStatus;
	}
	
	
	/**
	 * Sending App Cluster Config status to the other CD node
	 * @param send ClusterAppConfApplyStatus Message
	 * 
	 */
	
	public static boolean sendClusterAppConfigApplyStatusToOtherCD(ClusterAppConfApplyStatus send) {
		// An empty message id is replaced with the next inter-node id when the message is sent.
		return sendResponseMessageToOtherCD(createClusterAppConfigApplyStatusMessage("Cluster-App-Conf-Apply-Status", "", send.toJson()));
	}

	
	/**
	 * Creates ClusterAppConfApplyStatus message and sends it to the other CD node
	 * @param failedPhase
	 * @param context
	 */
	public static void sendFailedStatusToOtherCD(String failedPhase ,DeploymentContext context) {
		// Single-device deployments have no peer CD, so nothing is sent.
		if(context.getDeploymentMode() != EnumeratedDeploymentModes.SINGLE_DEVICE_MODE){
			ClusterAppConfApplyStatus clusterAppConfApplyStatusMsg = new ClusterAppConfApplyStatus();
			clusterAppConfApplyStatusMsg.setAppConfApplyStatus(failedPhase);
			clusterAppConfApplyStatusMsg.setTransactionId(context.getTransactionId());
			HaState haState = StateStore.getStateStoreInstance().loadHaState();
			clusterAppConfApplyStatusMsg.setNodeId(haState.getNodeId());
			// Uses the node id from the loaded HA state to find the node name. The result is
			// dereferenced without a check.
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
		// The id is assigned lazily so that callers may pass "" and still get a unique inter-node
		// id. A null id throws here.
		if (createClusterAppConfigApplyStatusMessage.getMessageId().isEmpty()) {
			createClusterAppConfigApplyStatusMessage.setMessageId(String.valueOf(RegistryUtil.getInstance().getRequestResponseMessageMap()
            .incrementAndGetNextInterNodeMessageId()));
        }
		return getMessageLayerCommunicationHandler().sendMsg(createClusterAppConfigApplyStatusMessage);
	}
	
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
		ClusteringMessage clusteringMessage = new ClusteringMessage();
		clusteringMessage.setFilePathName(filepathName);
		// Each clustering request takes a fresh inter-node id from the shared counter before it is
		// sent.
		clusteringMessage.setInterNodeMsgId(RegistryUtil.getInstance().getRequestResponseMessageMap().incrementAndGetNextInterNodeMessageId());
		if (null != transactionId)
		{
			clusteringMessage.setTransactionId(transactionId);
		}
		try {
			// A null version or an IOException both fall back to the same placeholder, so the
			// field is always set.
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

		// Passing null always builds the local address with client 1.
		AddressType from = getSourceIfNotNull(null);
		MessageType request = new MessageType();
		request.setTo(to);
		request.setFrom(from);
		request.setName(clusteringMessageType);
		String msgContent = null;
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
			String excep = null;
			excep = StringUtils.readMessage(Constants.ERR_MSG_PATH);
			// Error details are attached only when the error file has content. The nested "status"
			// and "device_error" maps are cast without checks, so a missing key throws.
			if(null != excep && !excep.equals("")){
			HashMap<String, Object> hm = StringUtils.getHashFromError(excep);
			String error_message =((HashMap<String, Object>)hm.get("status")).get("error_message").toString();
			String error_code =((HashMap<String, Object>) ((HashMap<String,Object>)hm.get("status")).get("device_error")).get("error_code").toString();
			List<HashMap<String, Object>> csmArgsList =(List<HashMap<String, Object>>) ((HashMap<String, Object>)((HashMap<String,Object>)hm.get("status")).get("device_error")).get("csmArgsList");
			String pos_Arguments =StringUtils.getArgumentStringFromHash(csmArgsList).toString();
			request.setPosArguments(pos_Arguments);
			request.setErrorCode(error_code);
			String errorString = StringUtils.checkAndSetErrorString(pos_Arguments);
			if(null != errorString){
				request.setErrorString(null);
			}else{
				// The error message is capped at 300 characters.
				request.setErrorString(StringUtils.truncate(error_message,300));
			}
			}		
		
		}
		//Update messageId for all outgoing messages.
		logger.info(StringUtils.getPrintableMessage(request, "Sending message to Lina:"));
		logger.info("Serialized version of message being sent:"+msgContent);
		// The id must be assigned and stored before the send so that the response can be matched.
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
		if(source == null) {
			source = new AddressType();
			source.setClientId(1);
			source.setNodeId(DeploymentInfo.getDeploymentInfo().getNodeId());
		}
		return source;
	}
	
    public static boolean shouldIgnoreEvent(String phase, MessageType msg) {
        // A StartDeployment arriving while any phase is set is ignored. An empty phase lets it
        // through.
        if (!phase.isEmpty() && msg.getName().equalsIgnoreCase("StartDeployment")) {
            return true;
        }
        return false;
    }
    
	public static void setErrorDetailsinContext(String errorCode, String errorString, String errorContent, DeploymentContext context) {
		context.put("errorCode", errorCode);
		// The stored string joins the two parts as "errorString : errorContent".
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
		ConfigDataType configResponse = null;
		HashMap<String, String> errorDict = new HashMap<String, String>();
		context.put("DC_CONFIG_XML_RESPONSE_CONTENT",response.getContent());
		try {
			configResponse = (ConfigDataType) JibxXMLUtility
					.unmarshallMessage(response.getContent(), ConfigDataType.class);
			// A null result from unmarshalling is treated as unparseable. The raw content is
			// appended to the status log before the exception is thrown.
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
			return response.getContent();
		} catch (ClassCastException e2) {
			logger.trace("Control reached in ErrorList Block");
			ErrorListType errorList = (ErrorListType) JibxXMLUtility
					.unmarshallMessage(response.getContent(), ErrorListType.class);
			// A non-empty error type list is a system-level failure. It fails the deployment at
			// once, without looking at per-line CLI results.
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
			// Each entry is a per-line CLI result. Only entries typed "error" with non-empty text
			// count as failures; any other entry is left out of errorDict.
			for (int i = 0; i < errorList.getConfigFailure().getErrorInfoList().size(); i++) {
				CliType responseCliType = (CliType) errorList.getConfigFailure()
						.getErrorInfoList().get(i);
				// Collect all the records whose type attribute is error in LINA response.
				if (responseCliType.getType().compareTo("error") == 0 && responseCliType.getString() != null &&
						!responseCliType.getString().isEmpty()) {
					// Only the first error line's id is kept, because -1 means no index has been
					// recorded yet. A non-numeric id throws NumberFormatException from here.
					if (context.getLinaErrorIndex() == -1) {
					context.setLinaErrorIndex(Integer.parseInt(responseCliType.getId()));
					}
					// Keys are the list positions, so a response where every entry is a non-error
					// entry leaves errorDict empty and counts as success.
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

	private static void updateDeployStatusMsgOnConfigXmlRespFailure(DeploymentContext context, String linaOutput) {
		DeploymentStatus deploymentStatusMsg = context.getDeploymentStatusMsg();
		// The log text is fixed whatever phase failed. lina output is appended with a newline each
		// time, so repeated failures add up.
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
			context.setLinaConfigStatus("LINA_CONFIG_COMMITTED");
		} else {
			// in any other state mark the config as applied.
			context.setLinaConfigStatus("LINA_CONFIG_APPLIED");
		}
	}
	
	  public static String getDeploymentType(DeploymentContext context){
      	DeploymentDbHandler ddb = new DeploymentDbHandler();
      	EnumeratedDeploymentTypes deployType = null;
      	String dbName = Util.relocate(context.getPolicyDbPath());
      	try {
      		// A failed connect is turned into an exception, which leaves deployType null.
      		if (!ddb.connect( dbName )) {
      			throw new SQLException();
      		}
      		
      		try {
      			// An unknown or unreadable type in the DB falls through to the default.
      			deployType = EnumeratedDeploymentTypes.valueOf(StringUtils.sanitize(ddb.getDeploymentTypeFromMultiDeviceDeployTable()));
      		} catch (Exception e) {
      			logger.warn("could not find deployType from DB. Falling back to NORMAL_DEPLOYMENT");
      		}
      			
      	} catch (Exception ex) {
      		ex.printStackTrace();
      	}
      	// Returns NORMAL_DEPLOYMENT whenever the type could not be read.
      	return deployType != null ? deployType.name() : "NORMAL_DEPLOYMENT";
      }
	
	public static void updateDeploymentAsFailed(DeploymentContext context)
	{
		context.setDeploymentStatus(DeploymentStatus.Status.FAILURE.toString());
	}

}
