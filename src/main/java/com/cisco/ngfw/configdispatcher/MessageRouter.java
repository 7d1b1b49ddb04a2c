/*
 * Routes messages between the CCM/UM side, the LINA communicator and other cluster nodes, and
 * tracks deployment status to extend a cluster hold timeout. handle() dispatches by message name:
 * show commands go to LINA with their reply handle parked in a map keyed by message ID, and the
 * handle is restored when the response returns; node-status traffic is relayed to CCM.
 * Cluster-node and configure-manager detail requests reset shared caches, fan out per-node
 * requests through LINA, and start a background monitor. The monitor polls the collected responses
 * until every expected serial has replied or a deadline passes, then sends one aggregated reply.
 * processTimeouts and extendTimeout compare each deployment status string with the last one in
 * statusMap before issuing a cluster hold request or reporting a change.
 */
package com.cisco.ngfw.configdispatcher;

import com.cisco.ngfw.cd.database.NodeDetailsDBHandler;
import com.cisco.ngfw.cd.utility.DeploymentContext;
import com.cisco.ngfw.cd.utility.DeploymentHelper;
import com.cisco.ngfw.cd.utility.NodeDetails;
import com.cisco.ngfw.configdispatcher.communicators.AbstractCommunicatorImpl;
import com.cisco.ngfw.configdispatcher.communicators.LinaCommunicatorImpl;
import com.cisco.ngfw.configdispatcher.enums.EnumeratedDeploymentModes;
import com.cisco.ngfw.configdispatcher.enums.EnumeratedDeploymentTypes;
import com.cisco.ngfw.configdispatcher.interfaces.CcmCommunicatorInterface;
import com.cisco.ngfw.configdispatcher.interfaces.LinaCommunicatorInterface;
import com.cisco.ngfw.configdispatcher.states.DeploymentInfo;
import com.cisco.ngfw.configdispatcher.store.HaState;
import com.cisco.ngfw.configdispatcher.store.StateStore;
import com.cisco.ngfw.configdispatcher.utils.HelperUtils;
import com.cisco.ngfw.configdispatcher.utils.StringUtils;
import com.cisco.ngfw.messageinterface.CommunicationInterface;
import com.cisco.ngfw.messageinterface.MsgHandler;
import com.cisco.ngfw.messages.AddressType;
import com.cisco.ngfw.messages.CDMessage;
import com.cisco.ngfw.messages.CDMessageContainer;
import com.cisco.ngfw.messages.ClusterNodeDetails;
import com.cisco.ngfw.messages.ClusterNodeInfo;
import com.cisco.ngfw.messages.ConfigureManagerDetails;
import com.cisco.ngfw.messages.ConfigureManagerInfo;
import com.cisco.ngfw.messages.DeploymentStatus;
import com.cisco.ngfw.messages.JibxXMLUtility;
import com.cisco.ngfw.messages.MessageType;
import com.cisco.ngfw.utils.CustomExecutors;
import com.cisco.ngfw.utils.NgfwMgrPropUtil;
import com.cisco.ngfw.utils.Util;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class MessageRouter implements MsgHandler {

	static Logger logger = Logger.getLogger(MessageRouter.class);

	private CcmCommunicatorInterface m_ccmComHandler;

	private LinaCommunicatorInterface m_linaComHandler;

	/**
	 * Client IDs carried in AddressType; validateMessageAddrAsUM accepts only UM_CLIENT_ID (3),
	 * and every message this class builds names itself as CD_CLIENT_ID (1).
	 */
	public static final int LINA_CLIENT_ID = 0;
	public static final int CD_CLIENT_ID = 1;
	public static final int SNORT_CLIENT_ID = 2;

	public static final int UM_CLIENT_ID = 3;
	
	/**
	 * Message IDs of the latest incoming requests, kept static so replies built later on monitor
	 * threads can echo them. incomingCDMessageId is read as the ID of every outgoing
	 * CD-Message-Response container; the other two become the IDs of the inner CDMessage of the
	 * matching detail reply. A new request overwrites the stored ID, so only the most recent one
	 * is echoed.
	 */
	public static String incomingCDMessageId;
	private static String incomingClusterNodeDetailsMessageId;
	private static String incomingConfigureManagerDetailsMessageId;

	/**
	 * Per-request caches: the two info lists collect one entry per answering node (real or
	 * errored), and nodeSerialList holds the serials a reply is expected from. The monitors
	 * compare list sizes, which is why the response handlers check a serial's presence before
	 * adding it. initializeData clears all of them at the start of each request.
	 */
	private List<ClusterNodeInfo> nodeDetailsInfoList = new ArrayList<ClusterNodeInfo>();
	private List<ConfigureManagerInfo> managerDetailsInfoList = new ArrayList<ConfigureManagerInfo>();
	private List<String> nodeSerialList = new ArrayList<String>(); 

	/**
	 * Serial-to-node-ID map reloaded from NodeDetailsDBHandler for each request; its values are
	 * parsed with Integer.parseInt to address per-node messages.
	 */
	private Map<String, String> mapOfNodeSerialNumberToNodeId = new HashMap<String, String>();
	/**
	 * Monitor clock: startTime is set once the requests are sent and endTime is refreshed on each
	 * poll; their difference in whole seconds is compared with the deadline.
	 */
	private long startTime = 0l;
	private long endTime = 0l;
	/**
	 * Two worker threads run the Monitor tasks, so at most two monitors run at once and a further
	 * one waits in the queue until a thread is free.
	 */
	private ExecutorService executorService = Executors.newFixedThreadPool(2,
			CustomExecutors.customThreadFactory("MessageRouterES"));

	/**
	 * Message IDs whose show responses go to m_ccmComHandler.processShowXmlResponse instead of
	 * being relayed with a restored handle; the map can be replaced through setLinaShowMap.
	 */
	private Map<String, MessageType> linaShowMap = new HashMap<String, MessageType>();

	private ShowCmdProcessor showCommandProcessor = null;

	private static ObjectMapper mapper = new ObjectMapper();

	/**
	 * Key of the single statusMap entry. The constructor replaces the default with
	 * Util.getLocalAuthority(), and because the field is static, the last router constructed sets
	 * it for every instance.
	 */
	private static String TOP_UNIQUE_ID = "Single_Context";
	/**
	 * Holds the last seen "statusValue-phase" string under TOP_UNIQUE_ID, so a repeated identical
	 * deployment status triggers no further hold request.
	 */
	Map<String, String> statusMap = new ConcurrentHashMap<String, String>();

	public MessageRouter(CcmCommunicatorInterface ccmComHandler,
			LinaCommunicatorInterface linaComHandler) {
		this.m_ccmComHandler = ccmComHandler;
		this.m_linaComHandler = linaComHandler;
		showCommandProcessor = ShowCmdProcessor.getInstance();

		// If getLocalAuthority throws, the exception is only logged and TOP_UNIQUE_ID keeps its
		// current value.
		try {
			TOP_UNIQUE_ID = Util.getLocalAuthority();
		} catch (Exception exp) {
			logger.error("Error while setting unique for Cluster Hold timeout Issues");
		}
	}

	/**
	 * Reply handles of messages sent to LINA, keyed by message ID. The handle is taken off the
	 * outgoing message before sending and put back on the response with the same ID in
	 * handleShowXMLResponse, which then deletes the entry.
	 */
	private Map<String, Object> m_messageHandleMap = new HashMap<String, Object>();

	public CcmCommunicatorInterface getCcmCommunicator() {
		return m_ccmComHandler;
	}

	public LinaCommunicatorInterface getLinaCommunicator() {
		return m_linaComHandler;
	}

	/**
	 * Returns true only when addr is non-null and carries UM_CLIENT_ID; a null address or any
	 * other client ID is logged and rejected. Callers pass getFrom() for requests coming from UM
	 * and getTo() for responses headed to UM.
	 */
	private boolean validateMessageAddrAsUM(AddressType addr) {
		int clientId = -1;
		if (addr != null) {
			clientId = addr.getClientId();
			if (clientId != UM_CLIENT_ID) {
				logger.error("Received Show command with invalid client ID info "
						+ clientId);
				return false;
			}
		} else {
			logger.error("Received Show command from UM with no routing info");
			return false;
		}

		return true;
	}

	/**
	 * Dispatches on the message name. It returns false only for a null message. Paths that send
	 * return the send result, and the cluster-node-details path returns
	 * processClusterNodeDetailsRequest's result, which is always true. Every other path returns
	 * true, including rejected addresses, disconnected peers and unknown names.
	 */
	public boolean handle(MessageType message) {
		if (null == message) {
			return false;
		}

		switch (message.getName()) {
		case "LinaShowCommand":
			if (!validateMessageAddrAsUM(message.getFrom()))
				break;
			// The show processor may return a different message instance, and LINA receives it
			// renamed to SHOW_XML_REQUEST. The handle is parked and cleared so it is not sent to
			// LINA but can be put back on the matching SHOW_XML_RESPONSE.
			message = showCommandProcessor.processMessageTypeRequest(message);
			if (m_linaComHandler.isConnected()) {
				message.setName("SHOW_XML_REQUEST");
				CommunicationInterface linaCom = ((AbstractCommunicatorImpl) m_linaComHandler)
						.getMessageLayerCommunicationHandler();
				m_messageHandleMap.put(message.getMessageId(),
						message.getMsgHandle());
				message.setMsgHandle(null);
				return linaCom.sendMsg(message); 
			} else {
				logger.error("Received Show command from UM but LINA is not connected!");
				break;
			}

		case "SHOW_XML_RESPONSE":
			if (!validateMessageAddrAsUM(message.getTo()))
				break;
			if (m_ccmComHandler.isConnected()) {

				// A null result means the processor consumed the response itself, so nothing is
				// relayed here.
				message = showCommandProcessor.processMessageResponse(message,
						m_ccmComHandler, this);

				if (message == null) {
					logger.debug("Show command processor returned a null message. SHOW_XML_RESPONSE might be redirected to file.");
					break;
				}
				message.setName("LinaShowResponse");
				handleShowXMLResponse(message);
			} else {
				logger.error("Received Show command response from LINA but CCM is not connected!");
				break;
			}
			break;

		// Node status events are relayed unchanged to CCM, provided the destination address is UM
		// and CCM is connected.
		case "NodeStatus":
			if (!validateMessageAddrAsUM(message.getTo()))
				break;
			if (m_ccmComHandler.isConnected()) {
				CommunicationInterface ccmCom = ((AbstractCommunicatorImpl) m_ccmComHandler)
						.getMessageLayerCommunicationHandler();
				sendResponseToCCM(message);
			} else {
				logger.error("Received Node State Event from LINA but CCM is not connected!");
				break;
			}

			break;

		case "Node-Status-Request":
			if (!validateMessageAddrAsUM(message.getFrom()))
				break;
			
			// No connectivity check here; the query is handed straight to the LINA communicator.
			m_linaComHandler.sendLinaInterfaceChangesQueryToLina();
			break;			
		case "Cluster-Node-Details-Request":
			logger.info("Received ClusterNodeDetails.CLUSTER_NODE_DETAILS_REQUEST message from CCM : "
					+ message.getName());
			// The request ID is saved before processing so the aggregated reply can carry it,
			// whether it is sent later from a monitor thread or at once for a malformed request.
			if (m_linaComHandler.isConnected()) {
				incomingClusterNodeDetailsMessageId = message.getMessageId();
				return processClusterNodeDetailsRequest(message);
			} else {
				logger.info("Received ClusterNodeDetails.CLUSTER_NODE_DETAILS_REQUEST from CCM but LINA is not connected!");
				break;
			}
		case "Cluster-Node-Info-Response":
			logger.info("Received ClusterNodeInfo response : " + message.getName() + " from : "
					+ message.getFrom().getNodeId());
			// The sender's node ID is mapped to its serial through the database, and that serial
			// decides duplicates. Inside the lock, a serial already in the list is ignored, so
			// only the first reply per node counts. Null content adds an errorCode001 entry and
			// unparsable JSON adds an errorCode002 entry.
			NodeDetails nodeDetails = NodeDetailsDBHandler.getInstance().fetchNodeDetailsById(message.getFrom().getNodeId());
			String nodeSerial = nodeDetails.getNodeSerialNum(); 
			synchronized (nodeDetailsInfoList) {
				if (!isNodeInfoPresentInNodeDetailsInfoList(nodeSerial)) {
					try {
						if (null != message.getContent()) {
							logger.debug("Received ClusterNodeInfo is : "
									+ message.getContent());
							nodeDetailsInfoList
							.add(ClusterNodeInfo.fromJson(message
									.getContent()));
						} else {
							logger.info("Received ClusterNodeInfo response is null");
							nodeDetailsInfoList
									.add(createErroredClusterNodeInfo(nodeSerial, "errorCode001"));
						}
					} catch (Exception e) {
						logger.error("Exception : "+message.getName());
						nodeDetailsInfoList
								.add(createErroredClusterNodeInfo(nodeSerial, "errorCode002"));
					}
				}
			}
			break;
		case "Configure-Manager-Details-Request":
			logger.info("Received ConfigureManagerDetails.CONFIGURE_MANAGER_DETAILS_REQUEST message from CCM : "
					+ message.getName());
			// The request ID is saved for the later ConfigureManagerDetails reply, and the fan-out
			// runs only while LINA is connected.
			if (m_linaComHandler.isConnected()) {
				incomingConfigureManagerDetailsMessageId = message
						.getMessageId();
				processConfigureManagerDetailsRequest(message);
				break;
			} else {
				logger.info("Received ConfigureManagerDetails.CONFIGURE_MANAGER_DETAILS_REQUEST from CCM but LINA is not connected!");
				break;
			}
		case "Configure-Manager-Info-Response":
			logger.info("Received ConfigureManagerInfo response : " + message.getName() + " from : "
					+ message.getFrom().getNodeId());
			NodeDetails nodeDetails1 = NodeDetailsDBHandler.getInstance().fetchNodeDetailsById(message.getFrom().getNodeId());
			String nodeSerial1 = nodeDetails1.getNodeSerialNum();
			// Same first-reply-wins rule as the cluster case, keyed by the sender's serial. The
			// breaks inside the try leave the switch directly, and a parse failure adds an
			// errorCode002 entry instead.
			if (!isManagerInfoPresentInManagerDetailsInfoList(nodeSerial1)) {
				try {
					if (null != message.getContent()) {
						logger.debug("Received ConfigureManagerInfo is : "
								+ message.getContent());
						managerDetailsInfoList.add(ConfigureManagerInfo
								.fromJson(message.getContent()));
						break;
					} else {
						logger.info("Received ConfigureManagerInfo response is null");
						managerDetailsInfoList
								.add(createErroredConfigureManagerInfo(nodeSerial1,
										"errorCode001"));
						break;
					}
				} catch (Exception e) {
					logger.error("Exception : "+message.getName());
					managerDetailsInfoList.add(createErroredConfigureManagerInfo(
							nodeSerial1, "errorCode002"));
				}
			}
			break;
		default:
			logger.error("Unable to route  message [" + message.getName()
					+ "]. Dropping it");
			break;
		}
		return true;
	}

	/**
	 * A show response is relayed to CCM only if its ID matches a parked handle: the handle and a
	 * fresh timestamp are set, the message is sent, and then the entry is removed, so a second
	 * response with the same ID is logged as unknown. IDs present in linaShowMap bypass this and
	 * go to processShowXmlResponse, leaving any parked handle in place.
	 */
	private void handleShowXMLResponse(MessageType message) {
		if (!linaShowMap.containsKey(message.getMessageId())) {
			if (!m_messageHandleMap.containsKey(message.getMessageId())) {
				logger.error("Received Show command response from LINA for unknown request");
				return;
			}
			message.setMsgHandle(m_messageHandleMap.get(message.getMessageId()));
			message.setTimestamp(HelperUtils.getCurrentTimeForTimeStamp());
			sendResponseToCCM(message);
			m_messageHandleMap.remove(message.getMessageId());
		} else {
			m_ccmComHandler.processShowXmlResponse(message);
		}
	}

    // Calls the same function as RESPONSE MESSAGE AFTER SETTING THE PROPER NAME TO MSG
	public void handleShowXMLResponseAsFile(MessageType message) {
		
		if (m_ccmComHandler.isConnected()) {				
			message.setName("LinaShowResponse");
			handleShowXMLResponse(message);
		} else {
			logger.error("Received Show command response from LINA but CCM is not connected!");
		}
	}

	/**
	 * Resets the per-request state. Both detail-request handlers call it first, so a new request
	 * discards whatever an earlier request collected, including entries a still-running monitor is
	 * counting.
	 */
	public void initializeData() {
		logger.info("Initializing the cache");
		startTime = 0l;
	    endTime = 0l;
		nodeSerialList.clear();
		nodeDetailsInfoList.clear();
		managerDetailsInfoList.clear();
		mapOfNodeSerialNumberToNodeId.clear();
	}

	private long getCurrentTime() {
		return System.currentTimeMillis();
	}

	private HashMap<String, String> getClusterMapNodeSerialNumberToNodeId() {
		return NodeDetailsDBHandler.getInstance().fetchNodeSerToNodeIdMap();
	}

	/**
	 * Builds a CD-to-CD message. The from address is this node's ID from the stored HaState and
	 * the to address is nodeId, both with CD_CLIENT_ID. The caller's messageId is reused, so every
	 * per-node request of one detail request shares the incoming request's ID.
	 */
	public MessageType createClusterMessage(String messageName,
			String messageId, String messageContent, int nodeId) {
		logger.info("Creating clustering message, Message name is : "
				+ messageName);
		MessageType subsetMessage = new MessageType();
		subsetMessage.setName(messageName);
		subsetMessage.setMessageId(messageId);
		AddressType fromAddress = new AddressType();
		fromAddress.setClientId(CD_CLIENT_ID);
		HaState haState = StateStore.getStateStoreInstance().loadHaState();
		fromAddress.setNodeId(haState.getNodeId());
		subsetMessage.setFrom(fromAddress);
		AddressType toAddress = new AddressType();
		toAddress.setClientId(CD_CLIENT_ID);
		toAddress.setNodeId(nodeId);
		subsetMessage.setTo(toAddress);
		subsetMessage.setContent(messageContent);
		return subsetMessage;
	}

	/**
	 * Builds a reply addressed to the UM client from CD; only client IDs are set, and node IDs
	 * stay at AddressType's defaults.
	 */
	private MessageType frameOutGoingMessage(String name, String messageId,
			String content) {
		logger.info("Framing outgoing(To UM) message, Message name is : " + name);
		MessageType outboundMessage = new MessageType();
		AddressType toAddr = new AddressType();
		toAddr.setClientId(UM_CLIENT_ID);
		outboundMessage.setTo(toAddr);
		AddressType fromAddr = new AddressType();
		fromAddr.setClientId(CD_CLIENT_ID);
		outboundMessage.setFrom(fromAddr);
		outboundMessage.setName(name);
		outboundMessage.setMessageId(messageId);
		outboundMessage.setContent(content);
		return outboundMessage;
	}

	/**
	 * Sends through the message layer of the LINA communicator. As in the show path, the handle is
	 * stored under the message ID and stripped first; per-node requests that share one ID
	 * overwrite the same map entry.
	 */
	private boolean sendMessageToLina(MessageType message) {
		logger.info("MessageRouter : Sending message to Lina, Name : "
				+ message.getName());
		logger.debug("MessageRouter : Sending message to Lina, Content : "
				+ message.getContent());
		CommunicationInterface linaCom = ((AbstractCommunicatorImpl) m_linaComHandler)
				.getMessageLayerCommunicationHandler();
		m_messageHandleMap.put(message.getMessageId(), message.getMsgHandle());
		message.setMsgHandle(null);
		return linaCom.sendMsg(message);
	}

	/**
	 * Sends through CCM's message layer without checking isConnected. handle checks connectivity
	 * before its calls, but the detail-reply senders do not.
	 */
	private boolean sendResponseToCCM(MessageType message) {
		logger.info("MessageRouter : Sending message to CCM : "
				+ message.getName());
		CommunicationInterface ccmCom = ((AbstractCommunicatorImpl) m_ccmComHandler)
				.getMessageLayerCommunicationHandler();
		return ccmCom.sendMsg(message);
	}

	/**
	 * Overload that reads deployment type and mode from the DeploymentInfo singleton. A hold is
	 * requested only when all of these hold: the enable.elastic.timeout property is 1 (default 1),
	 * the type is not LINA_ONLY_DEPLOYMENT, the status is INPROGRESS, the mode is HA_ACTIVE or
	 * CLUSTER_MASTER, and the type is not BECOME_HA_PRIMARY.
	 */
	public void processTimeouts(DeploymentStatus status) {
		int elasticState = NgfwMgrPropUtil.getInt(
				"enable.elastic.timeout", 1);

		EnumeratedDeploymentTypes deployTypeEnum = EnumeratedDeploymentTypes.NORMAL_DEPLOYMENT;
		String deployType = DeploymentInfo.getDeploymentInfo()
				.getDeploymentType();
		
		if (deployType != null) {
			// valueOf throws IllegalArgumentException for a stored name that is not in the enum;
			// it is not caught here and propagates to the caller.
			deployTypeEnum = EnumeratedDeploymentTypes.valueOf(deployType);
		}
		
		if (deployTypeEnum != EnumeratedDeploymentTypes.LINA_ONLY_DEPLOYMENT
				&& elasticState == 1) {
			if (status.getStatus() == DeploymentStatus.Status.INPROGRESS) {

				if (logger.isDebugEnabled()) {
					logger.debug("Processing Message for timeout " + status.getTransactionId() + " Phase " + status.getStatus() 
							+ " - " + status.getPhase());
				}
				DeploymentInfo deploymentInfo = DeploymentInfo
						.getDeploymentInfo();
				logger.trace(new StringBuffer(100).append("deployTypeEnum:")
						.append(deployTypeEnum)
						.append(":deployType:")
						.append(deployType)
						.append(" deployTypeEnum == EnumeratedDeploymentTypes.BECOME_HA_PRIMARY:")
						.append(deployTypeEnum == EnumeratedDeploymentTypes.BECOME_HA_PRIMARY)
						.toString());
				if ((deploymentInfo.getDeploymentMode() != EnumeratedDeploymentModes.HA_ACTIVE &&
						deploymentInfo.getDeploymentMode() != EnumeratedDeploymentModes.CLUSTER_MASTER)
						|| deployTypeEnum == EnumeratedDeploymentTypes.BECOME_HA_PRIMARY) {
					logger.info("Cluster Hold Timeout Processing skipped as this is Standlone Device or HA Pairing in progress");
				} else {
					handleDeploymentStatus(status);
				}

			} else {
				logger.info("Only in-progress states used for timeout extension by Cluster Hold Timeout Processing Logic");
			}
		} else {
			logger.debug("Elastic Timeout Feature disabled");
		}
	}

	/**
	 * Same gating as the single-argument overload, but type and mode come from the passed
	 * DeploymentContext, and a null type counts as NORMAL_DEPLOYMENT.
	 */
	public void processTimeouts(DeploymentStatus status,
			DeploymentContext context) {
		int elasticState = NgfwMgrPropUtil.getInt(
				 "enable.elastic.timeout", 1);

		EnumeratedDeploymentTypes deployTypeEnum = EnumeratedDeploymentTypes.NORMAL_DEPLOYMENT;
		EnumeratedDeploymentTypes deployType = context.getDeploymentType();
		if (deployType != null) {
			deployTypeEnum = deployType;
		}
		EnumeratedDeploymentModes deploymentMode = context.getDeploymentMode();
		if (deployTypeEnum != EnumeratedDeploymentTypes.LINA_ONLY_DEPLOYMENT
				&& elasticState == 1) {
			if (status.getStatus() == DeploymentStatus.Status.INPROGRESS) {

				if (logger.isDebugEnabled()) {
					logger.debug("Processing Message for timeout " + status.getTransactionId() + " Phase " + status.getStatus() 
							+ " - " + status.getPhase());
				}
				logger.trace(new StringBuffer(100).append("deployTypeEnum:")
						.append(deployTypeEnum).append(":deployType:")
						.append(deployType)
						.append(" deployTypeEnum == EnumeratedDeploymentTypes.BECOME_HA_PRIMARY:")
						.append(deployTypeEnum == EnumeratedDeploymentTypes.BECOME_HA_PRIMARY)
						.toString());
				if ((deploymentMode != EnumeratedDeploymentModes.HA_ACTIVE && 
						deploymentMode != EnumeratedDeploymentModes.CLUSTER_MASTER)
						|| deployTypeEnum == EnumeratedDeploymentTypes.BECOME_HA_PRIMARY) {
					logger.info("Cluster Hold Timeout Processing skipped as this is Standlone Device or HA Pairing in progress");
				} else {
					handleDeploymentStatus(status, context);
				}

			} else {
				logger.info("Only in-progress states used for timeout extension by Cluster Hold Timeout Processing Logic");
			}
		} else {
			logger.debug("Elastic Timeout Feature disabled");
		}
	}

	/**
	 * Sends at most one hold request per distinct status. The key is "value-phase": a status value
	 * v with phase PREPARE gives "v-PREPARE". A status equal to the last recorded one, or with a
	 * null phase, is logged and ignored. The new key is recorded before the LINA connectivity
	 * check, so if LINA is down, the same status will not bring a hold request on a later call.
	 */
	private void handleDeploymentStatus(DeploymentStatus status,
			DeploymentContext context) {
		String lastKnownStatus = statusMap.get(TOP_UNIQUE_ID);
		try {
			String latestStatus = status.getStatus().getValue() + "-" + status.getPhase();
			logger.debug(new StringBuffer(100)
					.append("lastKnownStatus : ")
					.append(lastKnownStatus).append(" latestStatus:")
					.append(latestStatus).toString());
			if ((lastKnownStatus != null && lastKnownStatus
					.equals(latestStatus)) || status.getPhase() == null) {
				logger.error(TOP_UNIQUE_ID + " No Status Change");
			} else {
				statusMap.put(TOP_UNIQUE_ID, latestStatus);
				if (m_linaComHandler.isConnected()) {
					// With APP_SYNC_PROCESS and a key containing PREPARE or SIGNAL, the third
					// getClusterHold argument is true; any other key or type passes false.
					// contains matches anywhere in the key, so a phase that merely includes either
					// word also matches.
					if (context.getDeploymentType() ==  EnumeratedDeploymentTypes.APP_SYNC_PROCESS 
							&& (latestStatus.contains("PREPARE") || latestStatus
							.contains("SIGNAL"))) {
						DeploymentHelper.getClusterHold(context,
								2, true, null);
					} else {
						DeploymentHelper.getClusterHold(context,
								2, false, null);
					}

					logger.debug("Sent Cluster Hold Request to Lina for "
							+ latestStatus);
				} else {
					logger.error(new StringBuffer(100)
							.append("Cluster hold request failed as LINA is not connected.")
							.append(" Cluster hold time-out could not be extended")
							.toString());
				}
			}

		} catch (Exception ex) {
			logger.error("Error while processing status " + status, ex);
		}
	}
	
	/**
	 * Variant for the DeploymentInfo overload with the same statusMap check. The PREPARE/SIGNAL
	 * choice depends on DeploymentInfo.isHaSetupInProgress(), and the hold goes through
	 * sendClusterNodeStatusHoldRequest, whose second argument is true only in that case. The cast
	 * needs m_linaComHandler to be a LinaCommunicatorImpl; any other implementation throws
	 * ClassCastException, which the catch below logs.
	 */
	private void handleDeploymentStatus(DeploymentStatus status) {
		
		String lastKnownStatus = statusMap.get(TOP_UNIQUE_ID);
		try {
			String latestStatus = status.getStatus().getValue() + "-" + status.getPhase();
			logger.debug(new StringBuffer(100)
					.append("lastKnownStatus : ")
					.append(lastKnownStatus)
					.append(" latestStatus:")
					.append(latestStatus).toString());
			if ((lastKnownStatus != null && lastKnownStatus
					.equals(latestStatus)) || status.getPhase() == null) {
				logger.error(TOP_UNIQUE_ID + " No Status Change");
			} else {
				statusMap.put(TOP_UNIQUE_ID, latestStatus);
				if (m_linaComHandler.isConnected()) {
					if (DeploymentInfo.getDeploymentInfo().isHaSetupInProgress()
							&& (latestStatus.contains("PREPARE") || latestStatus
									.contains("SIGNAL"))) {
						((LinaCommunicatorImpl) m_linaComHandler)
								.sendClusterNodeStatusHoldRequest(false, true);
					} else {
						((LinaCommunicatorImpl) m_linaComHandler)
								.sendClusterNodeStatusHoldRequest(false, false);
					}

					logger.debug("Sent Cluster Hold Request to Lina for "
							+ latestStatus);
				} else {
					logger.error(new StringBuffer(100)
							.append("Cluster hold request failed as LINA is not connected.")
							.append(" Cluster hold time-out could not be extended")
							.toString());
				}
			}

		} catch (Exception ex) {
			logger.error("Error while processing status " + status, ex);
		}
	}

	/**
	 * Wraps the given CDMessages with the current time in a CDMessageContainer, marshals it to XML
	 * with JibxXMLUtility, and sends it to CCM as CD-Message-Response carrying
	 * incomingCDMessageId.
	 */
	public boolean createAndSendCDMessageContainerToUM(
			List<CDMessage> cdMessagesResponseList) {
		logger.info("MessageRouter : Creating and sending CDMessageContainer to CCM");
		CDMessageContainer cdMessageContainer = new CDMessageContainer(
				cdMessagesResponseList, getCurrentTime());
		MessageType cdMessageContainerResponse = frameOutGoingMessage(
				"CD-Message-Response", incomingCDMessageId,
				JibxXMLUtility.marshallMessage(cdMessageContainer));
		return sendResponseToCCM(cdMessageContainerResponse);
	}

	/**
	 * Builds the cluster reply from nodeDetailsInfoList as it stands when called. The error reason
	 * is looked up by errorCode in ClusterNodeDetails' static map, and the JSON payload becomes a
	 * single CDMessage tagged with incomingClusterNodeDetailsMessageId.
	 */
	public boolean createAndSendClusterNodeDetailsResponseMessage(
			ClusterNodeDetails.ClusterNodeDetailsStatus status, String errorCode) {
		logger.info("MessageRouter : Creating and sending ClusterNodeDetails Response to CCM");
		ClusterNodeDetails clusterNodeDetails = new ClusterNodeDetails(status,
				errorCode, ClusterNodeDetails.mapOfErrorCodesAndErrorReasons.get(errorCode),
				nodeDetailsInfoList, getCurrentTime());
		List<CDMessage> cdMessagesResponseList = new ArrayList<CDMessage>();
		CDMessage cdMessageResponse = new CDMessage(
				"Cluster-Node-Details-Response",
				incomingClusterNodeDetailsMessageId,
				CDMessage.ContentTypeValue.JSON, clusterNodeDetails
						.toJson(), getCurrentTime());
		logger.debug("MessageRouter : createAndSendClusterNodeDetailsResponseMessage : cdMessagesResponseList size is : "
				+ cdMessagesResponseList.size());
		cdMessagesResponseList.add(cdMessageResponse);
		return createAndSendCDMessageContainerToUM(cdMessagesResponseList);
	}

	/**
	 * Same as the cluster reply, but built from managerDetailsInfoList and tagged with
	 * incomingConfigureManagerDetailsMessageId.
	 */
	public boolean createAndSendConfigureManagerDetailsResponseMessage(
			ConfigureManagerDetails.ConfigureManagerDetailsStatus status, String errorCode) {
		logger.info("MessageRouter : Creating and sending ConfigureManagerDetails Response to CCM");
		ConfigureManagerDetails configureManagerDetails = new ConfigureManagerDetails(
				status, errorCode,
				ConfigureManagerDetails.mapOfErrorCodesAndErrorReasons.get(errorCode),
				managerDetailsInfoList, getCurrentTime());
		List<CDMessage> cdMessagesResponseList = new ArrayList<CDMessage>();
		CDMessage cdMessageResponse = new CDMessage(
				"Configure-Manager-Details-Response",
				incomingConfigureManagerDetailsMessageId,
				CDMessage.ContentTypeValue.JSON,
				configureManagerDetails.toJson(), getCurrentTime());
		logger.debug("MessageRouter : createAndSendConfigureManagerDetailsResponseMessage : cdMessagesResponseList size is : "
				+ cdMessagesResponseList.size());
		cdMessagesResponseList.add(cdMessageResponse);
		return createAndSendCDMessageContainerToUM(cdMessagesResponseList);
	}

	/**
	 * Always returns true; the outcome reaches UM later. For ALL it sends one request addressed to
	 * node 254, which the log calls a broadcast, plus a chassis-detail request, and expects every
	 * serial in the database map. For LIST it sends one request per listed serial and expects each
	 * one. Anything else, including JSON that failed to parse, gets an immediate FAILED
	 * errorCode002 reply.
	 */
	private boolean processClusterNodeDetailsRequest(MessageType message) {
		logger.info("MessageRouter : Processing ClsuterNodeDetails Request");
		initializeData(); // to flush the cached information
		// Replaces the map cleared by initializeData with a fresh copy from the database.
		mapOfNodeSerialNumberToNodeId = getClusterMapNodeSerialNumberToNodeId();
		MessageType clusterNodeInfoRequestMessage = new MessageType();
		ClusterNodeDetails clusterNodeReqType = null;

		try {
			logger.debug("ClusterNodeDetailsRequest content : "
					+ message.getContent());
			clusterNodeReqType = ClusterNodeDetails.fromJson(message
					.getContent());
			logger.debug("ClusterNodeDetailsRequest Type : "
					+ clusterNodeReqType.getRequestType());
		} catch (Exception ex) {
			logger.error("MessageRouter : Exception received when converting message from JSON to object", ex);
		}

		// The request type is compared with the enum constant's name, so the request JSON must
		// carry exactly ALL or LIST.
		if (clusterNodeReqType != null
				&& clusterNodeReqType.getRequestType().equals(
						ClusterNodeDetails.ClusterNodeDetailsRequestType.ALL.name())) {
			clusterNodeInfoRequestMessage = createClusterMessage(
					"Cluster-Node-Info-Request",
					message.getMessageId(), "", 254);
			logger.debug("Sending broadcast ClusterNodeInfoRequest message : "
					+ clusterNodeInfoRequestMessage.getTo().getNodeId());
			sendMessageToLina(clusterNodeInfoRequestMessage);
			// Send the chassis Request
			m_linaComHandler.requestChassisDetail();
			for (Map.Entry<String, String> entry : mapOfNodeSerialNumberToNodeId
					.entrySet()) {
				nodeSerialList.add(entry.getKey());
			}
			logger.debug("MessageRouter : processClusterNodeDetailsRequest : nodeSerialList size for ALL case is : "
					+ nodeSerialList.size());
			// startTime is set after the requests go out and before the monitor starts, so the 30
			// second window counts from here.
			startTime = getCurrentTime();
			executorService.submit(new MonitorClusterNodeInfoList());
		} else if (clusterNodeReqType != null
				&& clusterNodeReqType.getRequestType().equals(
						ClusterNodeDetails.ClusterNodeDetailsRequestType.LIST.name())) {
			for (ClusterNodeInfo clusterNodeInfo : clusterNodeReqType
					.getClusterNodeInfoList()) {
				// Integer.parseInt throws NumberFormatException when the serial is not in the map
				// (a null argument) or the ID is not numeric. It is not caught in this method, so
				// it propagates out of handle and no monitor is started for the request.
				int nodeId = Integer.parseInt(mapOfNodeSerialNumberToNodeId
						.get(clusterNodeInfo.getNodeSerial()));
				clusterNodeInfoRequestMessage = createClusterMessage(
						"Cluster-Node-Info-Request",
						message.getMessageId(), "", nodeId);
				logger.info("Sending ClusterNodeInfoRequest message to a Node : "
						+ clusterNodeInfoRequestMessage.getTo().getNodeId());
				sendMessageToLina(clusterNodeInfoRequestMessage);
				nodeSerialList.add(clusterNodeInfo.getNodeSerial());
			}
			logger.debug("MessageRouter : processClusterNodeDetailsRequest : nodeSerialList size for LIST case is : "
					+ nodeSerialList.size());
			startTime = getCurrentTime();
			executorService.submit(new MonitorClusterNodeInfoList());
		} else {
			logger.info("Message is not constructed properly by UM, So dropping CD message : "
					+ message.getMessageId());
			createAndSendClusterNodeDetailsResponseMessage(
					ClusterNodeDetails.ClusterNodeDetailsStatus.FAILED, "errorCode002");
		}
		return true;
	}

	/**
	 * Parsing, ID lookup and sending share one try block, so any exception, including a serial
	 * missing from the map, ends in a FAILED errorCode002 reply. Requests already sent for earlier
	 * entries stay sent. Each node receives its own ConfigureManagerInfo JSON as content.
	 */
	private void processConfigureManagerDetailsRequest(MessageType message) {
		logger.info("MessageRouter : Processing ConfigureManagerDetails Request");
		initializeData(); // to flush the cached information
		mapOfNodeSerialNumberToNodeId = getClusterMapNodeSerialNumberToNodeId();
		MessageType configureManagerInfoRequestMessage = new MessageType();
		ConfigureManagerDetails configureManagerDetails = null;

		try {
			logger.debug("ConfigureManagerDetailsRequest content : "
					+ message.getContent());
			configureManagerDetails = ConfigureManagerDetails.fromJson(message
					.getContent());

			// A missing or empty info list is treated as a malformed request.
			if (configureManagerDetails != null
					&& configureManagerDetails.getConfigureManagerInfo()
							.size() > 0) {
				for (ConfigureManagerInfo configureManagerInfo : configureManagerDetails
						.getConfigureManagerInfo()) {
					int nodeId = Integer
							.parseInt(mapOfNodeSerialNumberToNodeId
									.get(configureManagerInfo.getNodeSerial()));
					configureManagerInfoRequestMessage = createClusterMessage(
							"Configure-Manager-Info-Request",
							message.getMessageId(),
							configureManagerInfo.toJson(), nodeId);
					logger.info("Sending ConfigureManagerInfoRequest message to a Node : "
							+ configureManagerInfoRequestMessage.getTo()
									.getNodeId());
					sendMessageToLina(configureManagerInfoRequestMessage);
					nodeSerialList.add(configureManagerInfo.getNodeSerial());
				}
				startTime = getCurrentTime();
				executorService.submit(new MonitorConfigureManagerInfoList());
			} else {
				logger.info("Message is not constructed properly by UM, So dropping CD message : "
						+ message.getMessageId());
				createAndSendConfigureManagerDetailsResponseMessage(
						ConfigureManagerDetails.ConfigureManagerDetailsStatus.FAILED, "errorCode002");
			}
		} catch (Exception ex) {
			logger.error("MessageRouter : Exception received when converting message from JSON to object", ex);
			logger.error("Message is not constructed properly by UM, So dropping CD message : "
					+ message.getMessageId());
			createAndSendConfigureManagerDetailsResponseMessage(
					ConfigureManagerDetails.ConfigureManagerDetailsStatus.FAILED, "errorCode002");

		}
	}

	/**
	 * Fills the gaps after a monitor gives up: each expected serial with no entry gets an
	 * errorCode003 entry. For example, expected [A, B, C] with only A answered adds entries for B
	 * and C, for three in all. Presence is checked against a copy, so appending to the real list
	 * does not disturb the iteration.
	 */
	public void createTimedOutClusterNodeInfo() {
		logger.info("Creating Timedout ClusterNodeInfo response");
		List<ClusterNodeInfo> tempNodeDetailsInfoList = new ArrayList<ClusterNodeInfo>();
		tempNodeDetailsInfoList.addAll(nodeDetailsInfoList);
		for (String nodeSerial : nodeSerialList) {
			boolean clusterNodeInfoPresent = false;
			Iterator<ClusterNodeInfo> itr = tempNodeDetailsInfoList.iterator();
			while (itr.hasNext()) {
				if (itr.next().getNodeSerial().equals(nodeSerial)) {
					clusterNodeInfoPresent = true;
					break;
				}
			}
			if (!clusterNodeInfoPresent) {
				nodeDetailsInfoList.add(createErroredClusterNodeInfo(
						nodeSerial, "errorCode003"));
			}
		}
	}

	public void createTimedOutConfigureManagerInfo() {
		logger.info("Creating Timedout ConfigureManagerInfo response");
		List<ConfigureManagerInfo> tempManagerDetailsInfoList = new ArrayList<ConfigureManagerInfo>();
		tempManagerDetailsInfoList.addAll(managerDetailsInfoList);
		for (String nodeSerial : nodeSerialList) {
			boolean configureManagerInfoPresent = false;
			Iterator<ConfigureManagerInfo> itr = tempManagerDetailsInfoList
					.iterator();
			while (itr.hasNext()) {
				if (itr.next().getNodeSerial().equals(nodeSerial)) {
					configureManagerInfoPresent = true;
					break;
				}
			}
			if (!configureManagerInfoPresent) {
				managerDetailsInfoList
						.add(createErroredConfigureManagerInfo(nodeSerial,
								"errorCode003"));
			}
		}
	}

	/**
	 * Builds a placeholder entry that holds only the serial, the error code and the reason looked
	 * up by that code in ClusterNodeInfo's static map.
	 */
	public ClusterNodeInfo createErroredClusterNodeInfo(String nodeSerial,
			String errorCode) {
		logger.info("Creating Errored ClusterNodeInfo responses for nodeSerial : "
				+ nodeSerial);
		ClusterNodeInfo erroredClusterNodeInfo = new ClusterNodeInfo();
		erroredClusterNodeInfo.setNodeSerial(nodeSerial);
		erroredClusterNodeInfo.setErrorCode(errorCode);
		erroredClusterNodeInfo.setErrorReason(ClusterNodeInfo.mapOfErrorCodesAndErrorReasons
						.get(errorCode));
		return erroredClusterNodeInfo;
	}

	/**
	 * Same as the cluster placeholder, and it also marks the entry FAILED.
	 */
	public ConfigureManagerInfo createErroredConfigureManagerInfo(
			String nodeSerial, String errorCode) {
		logger.info("Creating Errored ConfigureManagerInfo responses for nodeSerial : "
				+ nodeSerial);
		ConfigureManagerInfo erroredConfigureManagerInfo = new ConfigureManagerInfo();
		erroredConfigureManagerInfo.setNodeSerial(nodeSerial);
		erroredConfigureManagerInfo.setStatus(ConfigureManagerInfo.ConfigureManagerInfoStatus.FAILED);
		erroredConfigureManagerInfo.setErrorCode(errorCode);
		erroredConfigureManagerInfo
				.setErrorReason(ConfigureManagerInfo.mapOfErrorCodesAndErrorReasons
						.get(errorCode));
		return erroredConfigureManagerInfo;
	}

	/**
	 * Polls once a second until the number of collected entries equals the number of expected
	 * serials, or 30 whole seconds have passed. It then sends one reply: SUCCESS (errorCode000)
	 * when the counts match, PARTIAL (errorCode006) after filling gaps when some entries arrived,
	 * or FAILED (errorCode007) after giving every serial a timeout entry when none arrived.
	 */
	private class MonitorClusterNodeInfoList implements Runnable {

		@Override
		public void run() {
			logger.info("MonitorClusterNodeInfoList thread is running ...");
			try {
				// run this thread here util all responses are added or till
				// time out
				while (true) {
					endTime = getCurrentTime();
					logger.debug("nodeDetailsInfoList size is : "
							+ nodeDetailsInfoList.size()
							+ " and nodeSerialList size is : "
							+ nodeSerialList.size());
					
					// Chassis details left by LinaCommunicatorImpl in a static field are appended
					// once, and the field is nulled so they are not added again. This entry counts
					// toward the size compared with nodeSerialList.
					if(StringUtils.isNotNullOrEmpty(LinaCommunicatorImpl.sourceCDChassisDetails)) {
						nodeDetailsInfoList.add(ClusterNodeInfo.fromJson(LinaCommunicatorImpl.sourceCDChassisDetails));
						LinaCommunicatorImpl.sourceCDChassisDetails = null;
					}
					
					// toSeconds truncates: 29,999 ms is 29 s and polling goes on, while 30,000 ms
					// stops it. The check runs before the sleep, so an empty expected list with no
					// entries ends on the first pass with SUCCESS.
					if (nodeDetailsInfoList.size() == nodeSerialList.size()
							|| TimeUnit.MILLISECONDS.toSeconds(endTime
									- startTime) >= 30L) {
						break;
					} else {
						Thread.sleep(1000);
					}
				}
				// all responses received or timed out
				if (nodeDetailsInfoList.size() == nodeSerialList.size()) {
					logger.debug("After all responses nodeDetailsInfoList size is : "
							+ nodeDetailsInfoList.size()
							+ " and nodeSerialList size is : "
							+ nodeSerialList.size());
					createAndSendClusterNodeDetailsResponseMessage(
							ClusterNodeDetails.ClusterNodeDetailsStatus.SUCCESS, "errorCode000");
				} else {
					if (nodeDetailsInfoList.size() != 0) {
						logger.debug("After few responses nodeDetailsInfoList size is : "
								+ nodeDetailsInfoList.size()
								+ " and nodeSerialList size is : "
								+ nodeSerialList.size());
						createTimedOutClusterNodeInfo();
						createAndSendClusterNodeDetailsResponseMessage(
								ClusterNodeDetails.ClusterNodeDetailsStatus.PARTIAL, "errorCode006");
					} else {
						logger.debug("After timeout nodeDetailsInfoList size is : "
								+ nodeDetailsInfoList.size()
								+ " and nodeSerialList size is : "
								+ nodeSerialList.size());
						createTimedOutClusterNodeInfo();
						createAndSendClusterNodeDetailsResponseMessage(
								ClusterNodeDetails.ClusterNodeDetailsStatus.FAILED, "errorCode007");
					}
				}
			} catch (InterruptedException iex) {
				logger.error("shutting down MonitorClusterNodeInfoList thread...");
			} catch (Exception ex) {
				logger.error("shutting down MonitorClusterNodeInfoList thread...");
			}
		}
	}

	/**
	 * Same loop as the cluster monitor, but with a 240 second deadline and no chassis step;
	 * replies use the same three status and error-code pairs.
	 */
	private class MonitorConfigureManagerInfoList implements Runnable {

		@Override
		public void run() {
			logger.info("MonitorConfigureManagerInfoList thread is running ...");
			try {
				// run this thread here util all responses are added or till
				// time out
				while (true) {
					endTime = getCurrentTime();
					logger.debug("managerDetailsInfoList size is : "
							+ managerDetailsInfoList.size()
							+ " and nodeSerialList size is : "
							+ nodeSerialList.size());
					if (managerDetailsInfoList.size() == nodeSerialList.size()
							|| TimeUnit.MILLISECONDS.toSeconds(endTime
									- startTime) >= 240L) {
						break;
					} else {
						Thread.sleep(1000);
					}
				}
				// all responses received or timed out
				if (managerDetailsInfoList.size() == nodeSerialList.size()) {
					logger.info("After all the responses managerDetailsInfoList size is : "
							+ managerDetailsInfoList.size()
							+ " and nodeSerialList size is : "
							+ nodeSerialList.size());
					createAndSendConfigureManagerDetailsResponseMessage(
							ConfigureManagerDetails.ConfigureManagerDetailsStatus.SUCCESS, "errorCode000");
				} else {
					if (managerDetailsInfoList.size() != 0) {
						logger.info("After few responses managerDetailsInfoList size is : "
								+ managerDetailsInfoList.size()
								+ " and nodeSerialList size is : "
								+ nodeSerialList.size());
						createTimedOutConfigureManagerInfo();
						createAndSendConfigureManagerDetailsResponseMessage(
								ConfigureManagerDetails.ConfigureManagerDetailsStatus.PARTIAL, "errorCode006");
					} else {
						logger.info("After timeout managerDetailsInfoList size is : "
								+ managerDetailsInfoList.size()
								+ " and nodeSerialList size is : "
								+ nodeSerialList.size());
						createTimedOutConfigureManagerInfo();
						createAndSendConfigureManagerDetailsResponseMessage(
								ConfigureManagerDetails.ConfigureManagerDetailsStatus.FAILED,
								"errorCode007");
					}
				}
			} catch (InterruptedException iex) {
				logger.error("shutting down MonitorConfigureManagerInfoList thread...");
			} catch (Exception ex) {
				logger.error("shutting down MonitorConfigureManagerInfoList thread...");
			}
		}
	}

	public Map<String, MessageType> getLinaShowMap() {
		return linaShowMap;
	}

	public void setLinaShowMap(Map<String, MessageType> linaShowMap) {
		this.linaShowMap = linaShowMap;
	}

	/**
	 * Linear scan by serial; nodeSerial must be non-null because equals is called on it.
	 */
	private boolean isNodeInfoPresentInNodeDetailsInfoList(String nodeSerial) {
		logger.info("Inside isNodeInfoPresentInNodeDetailsInfoList");
		for (ClusterNodeInfo clusterNodeInfo : nodeDetailsInfoList) {
			if (nodeSerial.equals(clusterNodeInfo.getNodeSerial())) {
				logger.debug("Node info already present for nodeSerial : "
						+ nodeSerial);
			  return true;
			}
		}
		return false;
	}

	private boolean isManagerInfoPresentInManagerDetailsInfoList(
			String nodeSerial) {
		logger.info("Inside isManagerInfoPresentInManagerDetailsInfoList");
		for (ConfigureManagerInfo configureManagerInfo : managerDetailsInfoList) {
			if (nodeSerial.equals(configureManagerInfo.getNodeSerial())) {
				logger.debug("Manager info already present for nodeSerial : "
						+ nodeSerial);
			  return true;
			}
		}
		return false;
	}


	/**
	 * @return - true if the deployment status of the processed message is different from already seen deployment status
	 */
	public boolean extendTimeout(DeploymentStatus status,
			DeploymentContext context) {
		// Unlike processTimeouts, it sends no hold request and does not exclude
		// LINA_ONLY_DEPLOYMENT; it only reports whether handleDeployStatus recorded a new status.
		int elasticState = NgfwMgrPropUtil.getInt("enable.elastic.timeout", 1);

		EnumeratedDeploymentTypes deployTypeEnum = context.getDeploymentType();
		boolean isDeployStatusChanged = false;
		if (elasticState == 1) {
			if (status.getStatus() == DeploymentStatus.Status.INPROGRESS) {

				if (logger.isDebugEnabled()) {
					logger.debug("Processing Message for timeout "
							+ status.getTransactionId() + " Phase "
							+ status.getStatus() + "-"
							+ status.getPhase().trim());
				}
				// && binds tighter than ||, so this reads (not HA_ACTIVE and not CLUSTER_MASTER)
				// or BECOME_HA_PRIMARY, the same skip rule as the other overloads.
				if (context.getDeploymentMode() != EnumeratedDeploymentModes.HA_ACTIVE
						&&  context.getDeploymentMode() != EnumeratedDeploymentModes.CLUSTER_MASTER
						|| deployTypeEnum == EnumeratedDeploymentTypes.BECOME_HA_PRIMARY) {
					logger.info("Cluster Hold Timeout Processing skipped as this is Standlone Device or HA Pairing in progress");
				} else {
					isDeployStatusChanged = handleDeployStatus(status);
				}

			} else {
				logger.info("Only in-progress states used for timeout extension by Cluster Hold Timeout Processing Logic");
			}
		} else {
			logger.debug("Elastic Timeout Feature disabled");
		}
		
		return isDeployStatusChanged;
	}

	/**
	 * Returns true and records the new key only when the phase is non-null and the key differs
	 * from the last recorded one, or none is recorded yet. For example, with "v-A" recorded, "v-B"
	 * gives true and a second "v-B" gives false. Any exception, such as a null status value,
	 * yields false.
	 */
	private boolean handleDeployStatus(DeploymentStatus status) {
		String lastKnownStatus = statusMap.get(TOP_UNIQUE_ID);
		try {
			String latestStatus = status.getStatus().getValue() + "-"
					+ status.getPhase();
			logger.debug("lastKnownStatus : " + lastKnownStatus
					+ " latestStatus:" + latestStatus);
			if ((lastKnownStatus == null || 
				 !lastKnownStatus.equals(latestStatus)
			    ) && 
				 status.getPhase() != null) {

				statusMap.put(TOP_UNIQUE_ID, latestStatus);
				return true;

			} else {
				logger.error(TOP_UNIQUE_ID + " No Status Change");
				return false;
			}

		} catch (Exception ex) {
			logger.error("Error while processing status " + status, ex);
			return false;
		}
	}

}
