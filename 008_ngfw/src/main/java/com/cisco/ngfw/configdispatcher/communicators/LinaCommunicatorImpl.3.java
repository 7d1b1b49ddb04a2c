package com.cisco.ngfw.configdispatcher.communicators;
import com.cisco.ngfw.configdispatcher.enums.ClusterDeploymentTimeoutErrorMessageEnum;
import com.cisco.ngfw.configdispatcher.enums.EnumeratedTrigger;
import com.cisco.ngfw.configdispatcher.interfaces.LinaCommunicatorInterface;
import com.cisco.ngfw.configdispatcher.states.ClusteringDeploymentGlobalVars;
import com.cisco.ngfw.configdispatcher.store.HaState;
import com.cisco.ngfw.configdispatcher.store.StateStore;
import com.cisco.ngfw.configdispatcher.triggers.FsmTriggerSingletonFactory;
import com.cisco.ngfw.configdispatcher.triggers.ResponseTrigger;
import com.cisco.ngfw.configdispatcher.utils.HelperUtils;
import com.cisco.ngfw.configdispatcher.utils.StringUtils;
import com.cisco.ngfw.messageinterface.MsgHandler;
import com.cisco.ngfw.messages.AddressType;
import com.cisco.ngfw.messages.CliType;
import com.cisco.ngfw.messages.ClusterSspDeployInfo;
import com.cisco.ngfw.messages.ClusterSspRollbackInfo;
import com.cisco.ngfw.messages.ClusteringMessage;
import com.cisco.ngfw.messages.ConfigDataType;
import com.cisco.ngfw.messages.JibxXMLUtility;
import com.cisco.ngfw.messages.MessageType;
import com.cisco.ngfw.messages.ShowDataType;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public abstract class LinaCommunicatorImpl extends AbstractCommunicatorImpl implements LinaCommunicatorInterface, MsgHandler {

	private int toNodeId = DEFAULT_NODE_ID_VALUE;
	public static String sourceCDChassisDetails = null;

	private RequestResponseMessageMap requestResponseMessageMap = new RequestResponseMessageMap();
	private static Logger logger = Logger.getLogger(LinaCommunicatorImpl.class);

	protected MessageType createShowMessage(String[] showCommands) {
		ShowDataType showDataType = new ShowDataType();
		ArrayList<CliType> clis = new ArrayList<CliType>();
		int cli_id = 0;

		for (String command : showCommands) {
			CliType cli = new CliType();
			// Ids are sequential strings starting at 0, so three commands get "0", "1" and "2".
			// The response pairing matches on these ids.
			cli.setId(Integer.toString(cli_id++));
			cli.setString(command);
			clis.add(cli);
		}

		showDataType.setCliList(clis);
		showDataType.setConfigAction("merge");
		showDataType.setErrors("continue");
		showDataType.setCdataRequired("true");

		MessageType messageType = new MessageType();
		messageType.setContent(JibxXMLUtility.marshallMessage(showDataType));
		messageType.setName("SHOW_XML_REQUEST");
		// Registering the request lets handleShowResponse find it again and pair each CLI with its
		// reply.
		updateRequestResponseMapForOutgoingMessage(messageType);

		logger.debug(StringUtils.getPrintableMessage(messageType, "Show message to LINA from ConfigDispatcher:"));
		return messageType;
	}

	@Override
	public void requestChassisDetail() {
		logger.info("Inside requestChassisDetail");
		String[] showCommands = {"show chassis detail"};
		getMessageLayerCommunicationHandler().sendMsg(createShowMessage(showCommands));
	}

	/**
	 * This function creates the CD to Lina Cluster Response Message that needs to be sent to Lina for every CD to Lina for cluster requests
	 * 
	 * @param jsonString : message from CD which is a major key value pair of all the required information
	 * @return clusterResponseMessage: the converted message
	 */
	public MessageType createClusterResponseMessage(String messageName, String messageId, String jsonString) {
		logger.info("LinaCommunicatorImpl : createClusterResponseMessage : Creating cluster response message : " + messageName);
		MessageType clusterResponseMessage = new MessageType();
		clusterResponseMessage.setName(messageName);
		clusterResponseMessage.setMessageId(messageId);
		AddressType fromAddress = new AddressType();
		fromAddress.setClientId(1);
		HaState haState = StateStore.getStateStoreInstance().loadHaState();
		// The sender node id comes from this node's stored HA state, read fresh on each call.
		fromAddress.setNodeId(haState.getNodeId());
		clusterResponseMessage.setFrom(fromAddress);
		AddressType toAddress = new AddressType();
		toAddress.setClientId(1);
		toAddress.setNodeId(toNodeId);
		clusterResponseMessage.setTo(toAddress);
		clusterResponseMessage.setContent(jsonString);
		logger.debug("LinaCommunicatorImpl : createClusterResponseMessage : Created cluster response message Name : " + clusterResponseMessage.getName());
		logger.debug("LinaCommunicatorImpl : createClusterResponseMessage : Created cluster response message Content: " + clusterResponseMessage.getContent());
		return clusterResponseMessage;
	}

	private void processAndSendShowChassisReponse(String chassisURLData) {
		// This is a static field, so every instance and caller sees the last parsed chassis
		// details.
		sourceCDChassisDetails = HelperUtils.getChassisDetails(chassisURLData);
	}

	public MessageType prepareConfigurationMsg(List<String> config_clis) {
		return prepareConfigurationMsg(config_clis, true, false);
	}

	public MessageType prepareConfigurationMsg(List<String> config_clis, boolean purgeHitCount) {
		return prepareConfigurationMsg(config_clis, true, purgeHitCount);
	}

	@Override
	public MessageType prepareConfigurationMsg(List<String> config_clis,  boolean processResponse, boolean purgeHitCount) {
		return prepareConfigurationMsg(config_clis, "merge", processResponse, purgeHitCount);
	}

	public MessageType prepareConfigurationMsg(List<String> config_clis, String configAction, boolean processResponse, boolean purgeHitCount) {
		ConfigDataType configDataType = new ConfigDataType();
		int cli_id = 0;
		ArrayList<CliType> clis = new ArrayList<CliType>();

		for (String command : config_clis) {
			CliType cli = new CliType();
			cli.setId(Integer.toString(cli_id++));
			cli.setString(command);
			clis.add(cli);
		}
		
		// The purge flag is set only when requested. Otherwise it stays unset in the marshalled
		// data rather than "false".
		if (true == purgeHitCount) {
			configDataType.setPurgeHitcount("true");
		}

		configDataType.setCliList(clis);
		configDataType.setConfigAction(configAction);
		configDataType.setErrors("continue");

		MessageType configurationMsg = new MessageType();
		configurationMsg.setContent(JibxXMLUtility.marshallMessage(configDataType));
		configurationMsg.setName("CONFIG_XML_REQUEST");
		// When processResponse is false the message is not registered, so a reply to it cannot be
		// paired with its request.
		if (processResponse) {
			updateRequestResponseMapForOutgoingMessage(configurationMsg);
		}

		logger.debug(StringUtils.getPrintableMessage(configurationMsg,"Configuration Message to LINA from ConfigDispatcher:"));
		return configurationMsg;
	}

	public MessageType prepareConfigurationMsg(List<String> config_clis, String configAction) {
		return prepareConfigurationMsg(config_clis, configAction, true, false);
	}

	public ResponseTrigger handleShowResponse(MessageType response) {
		HashMap<String, String> responseDict = new HashMap<String, String>();
		HashMap<String, String> errorDict = new HashMap<String, String>();
		// The request must have been registered by updateRequestResponseMapForOutgoingMessage when
		// it was sent. Otherwise there is nothing to pair the response CLIs against.
		String marshalledShowRequest = requestResponseMessageMap.getRequestMessage(response).getContent();
		ShowDataType showRequest = (ShowDataType) JibxXMLUtility.unmarshallMessage(marshalledShowRequest, ShowDataType.class);
		ShowDataType showResponse = (ShowDataType) JibxXMLUtility.unmarshallMessage(response.getContent(), ShowDataType.class);
		if (showRequest != null && showResponse != null) {
			Map<String, String> reqRespPairs = getCliRequestResponsePair(showRequest, showResponse, errorDict);
			for (Map.Entry<String, String> entry : reqRespPairs.entrySet()) {
				responseDict.putAll(interpretResponse(entry.getKey(), entry.getValue()));
			}
			// Only the successful pairs are passed here. Error replies and unmatched ids are
			// already excluded.
			if (HelperUtils.isMD5SumRequiredForLinaFiles()) {
				parseMD5SumForLinaFileClis(reqRespPairs);
			}
		} else {
			// If either side fails to unmarshal, no pairing is attempted and only this error entry
			// is reported.
			errorDict.put("Internal Error", "LINA Show response: Null object unmarshalling received show response");
			logger.error("LINA Show response: Null object unmarshalling received show response. " + response.getContent());
		}
		return interpretShowResponseDict(responseDict, errorDict, response);
	}

	// Pairs each requested CLI with its response by id; error responses go to errorDict.
	Map<String, String> getCliRequestResponsePair(ShowDataType showRequest, ShowDataType showResponse, HashMap<String, String> errorDict) {
		Map<String, CliType> responseById = new HashMap<String, CliType>();
		// Responses are indexed by id, the zero-based counter set when the request was built. If
		// ids repeat, the last response with that id wins.
		for (CliType resp : showResponse.getCliList()) {
			responseById.put(resp.getId(), resp);
		}
		// A LinkedHashMap keeps request order, which is the order callers iterate. If two requests
		// carry the same CLI text, the later response overwrites the earlier one.
		Map<String, String> cliReqResponseMap = new LinkedHashMap<String, String>();
		for (CliType request : showRequest.getCliList()) {
			CliType response = responseById.get(request.getId());
			// A request with no matching response id is dropped. It lands in neither result map
			// and is only traced.
			if (response == null) {
				logger.trace("Request=" + request.getString());
				for (Map.Entry<String, CliType> e : responseById.entrySet()) {
					logger.trace("Key=" + e.getKey() + " Value:" + e.getValue().getString());
				}
				continue;
			}
			// This must run before the error check below, so that replies to the mate md5 verify
			// of csm files count as info and not as errors.
			convertErrorToInfoForLinaFileCliResponse(request, response);
			if (response.getType().equals("error")) {
				errorDict.put(request.getString(), response.getString());
				continue;
			}
			cliReqResponseMap.put(request.getString(), response.getString());
		}
		return cliReqResponseMap;
	}

	private void convertErrorToInfoForLinaFileCliResponse(CliType request, CliType response) {
		if (request.getString().contains("failover exec mate verify /md5 disk0:/csm/")) {
			logger.debug("Changing Error type to Info as it is cli response for lina file");
			response.setType("info");
		}
	}

	public ResponseTrigger convertXmlToTrigger(MessageType response) {
		switch (response.getName()) {
		case "SHOW_XML_RESPONSE":
			return handleShowResponse(response);
		case "CONFIG_XML_RESPONSE":
			return handleConfigResponse(response);
		// Both hold cases set the global timeout/abort flag and then break. That falls through to
		// handleHoldAbortHoldTimeoutAndAppSyncTimeout after the switch.
		case "Cluster-Hold-Request-Timeout":
		case "Cluster-Hold-Request-Abort":
			ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars().setClusterTimeoutorAbortReceived(true);
			break;
		// App sync timeout also reaches the shared handler after the switch, but it does not set
		// the timeout/abort flag.
		case "Cluster-App-Sync-Timeout":
			break;
		case "Cluster-Register-Response":
		case "Cluster-Hold-Response":
		case "Cluster-Msg-Delivery-Confirmation":
		case "Cluster-Release-Response":
		case "Cluster-File-Copy-Response":
		case "Cluster-App-Sync-Done-Response":
		case "Cluster-App-UnArchive-Response":
		case "Cluster-App-Conf-Apply-Response":
		case "Cluster-App-Conf-Finalize-Response":
		case "Cluster-App-Conf-Rollback-Response":
		case "Cluster-Ssp-Rollback-Response":
		case "Cluster-Ssp-Deploy-Response":
			// Responses are wrapped in the clustering tag before being unmarshalled as
			// ClusteringMessage.
			response.setContent(StringUtils.addClusteringTag(response.getContent()));
			return handleClusteringMessageResponse(response);
		case "Cluster-App-Conf-Apply-Request":
		case "Cluster-App-Conf-Finalize-Request":
		case "Cluster-App-Conf-Rollback-Request":
		case "Start-Config-Sequence":
		case "Cluster-Ssp-Deploy-Request":
		case "Cluster-Ssp-Rollback-Request":
			response.setContent(StringUtils.addClusteringTag(response.getContent()));
			return handleClusteringMessageRequest(response);
		// End-Config-Sequence is passed on without the clustering tag, unlike the other requests.
		case "End-Config-Sequence":
			return handleClusteringMessageRequest(response);
		// Unknown message names yield no trigger.
		default:
			logger.error("Unknown message type received [" + response.getName() + "]");
			return null;
		}
		// Hold abort, hold timeout and app sync timeout messages end up here.
		return handleHoldAbortHoldTimeoutAndAppSyncTimeout(response);
	}

	/**
	 * All three cases map to the same FSM trigger and differ only in the error text carried with
	 * it.
	 */
	private ResponseTrigger handleHoldAbortHoldTimeoutAndAppSyncTimeout(MessageType response) {
		String linaMessageName = response.getName();
		logger.debug("Handling clustering message from Lina: " + linaMessageName);
		String errorMessage = null;
		ResponseTrigger trigger = null;
		switch (linaMessageName) {
		case "Cluster-Hold-Request-Abort":
			errorMessage = ClusterDeploymentTimeoutErrorMessageEnum.CLUSTER_HOLD_REQUEST_ABORT.getErrorMessage();
			logger.error(errorMessage);
			trigger = new ResponseTrigger(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.CLUSTER_TRIGGER_FOR_HOLD_TIMEOUT_HOLD_ABORT_AND_APP_SYNC_TIMEOUT), String.class, errorMessage);
			break;
		case "Cluster-Hold-Request-Timeout":
			errorMessage = ClusterDeploymentTimeoutErrorMessageEnum.CLUSTER_HOLD_REQUEST_TIMEOUT.getErrorMessage();
			logger.error(errorMessage);
			trigger = new ResponseTrigger(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.CLUSTER_TRIGGER_FOR_HOLD_TIMEOUT_HOLD_ABORT_AND_APP_SYNC_TIMEOUT), String.class, errorMessage);
			break;
		case "Cluster-App-Sync-Timeout":
			errorMessage = ClusterDeploymentTimeoutErrorMessageEnum.CLUSTER_APP_SYNC_TIMEOUT.getErrorMessage();
			logger.error(errorMessage);
			trigger = new ResponseTrigger(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.CLUSTER_TRIGGER_FOR_HOLD_TIMEOUT_HOLD_ABORT_AND_APP_SYNC_TIMEOUT), String.class, errorMessage);
			break;
		default:
			logger.error("Trying to Parse unknown Lina Message:" + linaMessageName);
			break;
		}
		// This is reached only for a name outside the three handled cases.
		if (trigger == null) {
			logger.fatal("Unable to create trigger for message from Lina:" + linaMessageName);
		}
		return trigger;
	}

	private ResponseTrigger handleClusteringMessageRequest(MessageType request) {
		HashMap<String, String> responseDict = new HashMap<String, String>();
		HashMap<String, String> errorDict = new HashMap<String, String>();
		ClusteringDeploymentGlobalVars clusteringDeploymentGlobalVars = ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars();
		ClusteringMessage clusteringRequest = (ClusteringMessage) JibxXMLUtility.unmarshallMessage(request.getContent(), ClusteringMessage.class);
		StringUtils.getPrintableMessage(request, "Handling clustering message");
		// Repeated copies of the same request from the master within one deployment run are
		// dropped. Only the first copy updates the global state.
		if (requestResponseMessageMap.shouldProcessClusteringMessageRequestFromMaster(request)) {
			logger.trace("This is Unique Request message from Master/Active for this current Deployment run, so processing it.");
			switch (request.getName()) {
			case "Cluster-App-Conf-Apply-Request":
				// nothing to do
				break;
			case "End-Config-Sequence":
				// nothing to do
				break;
			case "Cluster-App-Conf-Finalize-Request":
				// Update clusteringDeploymentGlobalVars on receiving ClusterFinalizeRequest
				clusteringDeploymentGlobalVars.setFilePathName(clusteringRequest.getFilePathName());
				clusteringDeploymentGlobalVars.setAppConfFinalizeRequestInterNodeMsgId(clusteringRequest.getInterNodeMsgId());
				responseDict.put("ClusterFileCopyFileName", clusteringRequest.getFilePathName());
				break;
			case "Cluster-App-Conf-Rollback-Request":
				// Update clusteringDeploymentGlobalVars on receiving ClusterRollbackRequest
				clusteringDeploymentGlobalVars.setFilePathName(clusteringRequest.getFilePathName());
				clusteringDeploymentGlobalVars.setAppConfRollbackRequestInterNodeMsgId(clusteringRequest.getInterNodeMsgId());
				responseDict.put("ClusterFileCopyFileName", clusteringRequest.getFilePathName());
				// The transaction id is optional. When it is absent, no ClusterDeployTransactionId
				// entry is added.
				if (clusteringRequest.getTransactionId() != null) {
					responseDict.put(
							"ClusterDeployTransactionId", clusteringRequest.getTransactionId().toString());
				}
				break;
			case "Start-Config-Sequence":
				// The master node id is taken from the sender address of Start-Config-Sequence,
				// not from the message body.
				Integer masterNodeId = request.getFrom().getNodeId();
				// The deployment type is updated only when the primary sends one. Otherwise the
				// previous value is kept.
				if (clusteringRequest.getDeploymentTypeFromUM() != null) {
					logger.debug("Getting deployment type:" + clusteringRequest.getDeploymentTypeFromUM() + " from primary");
					clusteringDeploymentGlobalVars.setDeploymentType(clusteringRequest.getDeploymentTypeFromUM());
				}
				logger.debug("Based on start config message setting masterNodeId as " + masterNodeId);
				clusteringDeploymentGlobalVars.setMasterNodeId(masterNodeId);
				// We got other node master device version via startConfig request. Store it in mem.
				clusteringDeploymentGlobalVars.setMasterDeviceVersion(clusteringRequest.getDeviceSoftwareVersion());
				break;
			case "Cluster-Ssp-Deploy-Request":
				ClusterSspDeployInfo clusterSspDeployInfo = new ClusterSspDeployInfo();
				if (clusteringRequest.getJsonData() != null) {
					try {
						// If fromJson throws, the catch breaks out of the switch. Any entries
						// already put into responseDict stay, and the inter-node message id is not
						// stored.
						clusterSspDeployInfo = ClusterSspDeployInfo.fromJson(clusteringRequest.getJsonData());
						responseDict.put("ClusterSspDeployDatabaseName", clusterSspDeployInfo.getDbName());
						responseDict.put("ClusterSspDeployTransactionId", String.valueOf(clusterSspDeployInfo.getTransactionId()));
						clusteringDeploymentGlobalVars.setSspDeployRequestInterNodeMsgId(clusteringRequest.getInterNodeMsgId());
					} catch (Exception ex) {
						logger.error("Exception while parsing : " + ex);
						break;
					}
				} else {
					logger.error("We got null ClusterSspDeployInfo request, So returning");
					// A request without JSON data returns at once and skips the rest of the
					// handling.
					return null;
				}
				break;
			case "Cluster-Ssp-Rollback-Request":
				ClusterSspRollbackInfo clusterSspRollbackReq = null;
				if (clusteringRequest.getJsonData() != null) {
					try {
						clusterSspRollbackReq = ClusterSspRollbackInfo.fromJson(clusteringRequest.getJsonData());
						// A missing transaction id throws here and is caught below as a parse
						// failure, so the timestamp and message id are not stored.
						responseDict.put("ClusterSspDeployTransactionId", clusterSspRollbackReq.getTransactionId().toString());
						responseDict.put("ClusterSspRollbackDeployStatusTimestamp", String.valueOf(clusterSspRollbackReq.getTimestamp()));
						clusteringDeploymentGlobalVars.setSspStandbyRollbackReqInterNodeMsgId(clusteringRequest.getInterNodeMsgId());
					} catch (Exception ex) {
						logger.error("Exception while parsing : " + ex);
						break;
					}
				} else {
					logger.error("ClusterSspRollbackInfo request was empty, break");
					return null;
				}
				break;
			default:
				logger.error("Trying to parse unknown clustering message request");
				break;
			}
		} else {
			logger.error(StringUtils
					.getPrintableMessage(request, " Not Processing this Request Message. Dropping it Since Slave/Standby CD got this same message couple of times from LINA."));
		}
		return null;
	}

}
