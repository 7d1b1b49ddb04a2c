package com.cisco.ngfw.configdispatcher.communicators;

import com.cisco.ngfw.configdispatcher.states.ClusteringDeploymentGlobalVars;
import com.cisco.ngfw.configdispatcher.utils.StringUtils;
import com.cisco.ngfw.messages.ClusteringMessage;
import com.cisco.ngfw.messages.JibxXMLUtility;
import com.cisco.ngfw.messages.MessageType;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

/**
 * The class {@code RequestResponseMessageMap} has maps that help to match a
 * response message to the corresponding request it responds to. Since messages
 * can be sent in order and responses can be expected out of order, this map
 * helps to correlate <request,reponse> with the help of msg id.
 *
 */
public class RequestResponseMessageMap {
	private static final Logger logger = Logger
			.getLogger(RequestResponseMessageMap.class);
	/**
	 * With the default, a pair expects zero responses until
	 * setExpectedResponseCountFromMsgDelivery sets a count.
	 */
	private static final int DEFAULT_RESPONSE_COUNT = 0;

	/**
	 * Used to associate a message with its expected pending response count.
	 *
	 */
	class MessageCountPair {
		private final MessageType msg;

		/**
		 * The count is stored but never read in this class.
		 */
		private AtomicInteger expectedResponseCount = new AtomicInteger(0);

		public MessageCountPair(MessageType msg, int expectedResponseCount) {
			this.msg = msg;
			this.expectedResponseCount.set(expectedResponseCount);
		}

		public MessageCountPair(MessageType msg) {
			this(msg, DEFAULT_RESPONSE_COUNT);
		}

		public MessageType getMsg() {
			return msg;
		}

		public void setExpectedResponseCount(int expectedResponseCount) {
			this.expectedResponseCount.set(expectedResponseCount);
		}
	}

	// Requests that are pending
	private final Map<String, MessageCountPair> requestById = new ConcurrentHashMap<String, MessageCountPair>();
	/**
	 * Ids start at 0: the first message gets "0", because updateMsgIdAndStoreIt reads before it
	 * increments.
	 */
	private AtomicInteger nextMessageId = new AtomicInteger(0);
	private AtomicInteger nextInterNodeMessageId = new AtomicInteger(0);
	/**
	 * Keyed by interNodeMsgId from inside the message content, not by the outer message id.
	 */
	private final Map<Integer, ClusteringMessage> clusteringMessageById = new ConcurrentHashMap<Integer, ClusteringMessage>();

	public int incrementNextMessageId() {
		return nextMessageId.incrementAndGet();
	}

	/*
	 * Assigns the next message id to the message and, if a response is
	 * expected, stores it as a pending request with the expected response count.
	 */
	public void updateMsgIdAndStoreIt(MessageType message,
			int numberOfResponses, boolean isResponseIsExpected) {
		// Read and increment are one atomic step, so ids advance for every message sent and
		// concurrent callers get distinct ids.
		String msgIdStr = String.valueOf(nextMessageId.getAndIncrement());
		message.setMessageId(msgIdStr);

		if (isResponseIsExpected) {
			// Maintain the request and corresponding messageId in a map
			if (this.shouldLookInContentMapRequest(message)) {
				String xmlContent = StringUtils.addClusteringTag(message
						.getContent());
				ClusteringMessage clusteringMessage = (ClusteringMessage) JibxXMLUtility
						.unmarshallMessage(xmlContent, ClusteringMessage.class);
				clusteringMessageById.put(
						clusteringMessage.getInterNodeMsgId(),
						clusteringMessage);
			}

			requestById.put(msgIdStr, new MessageCountPair(message,
					numberOfResponses));

		}

	}

	/* Assigns a message id and stores the message, expecting a response. */
	public void updateMsgIdAndStoreIt(MessageType message, int responseCount) {
		updateMsgIdAndStoreIt(message, responseCount, true);
	}

	public MessageType getRequestMessage(MessageType response) {
		return getRequestMessage(response.getMessageId());
	}

	public MessageType getRequestMessage(String responseMsgId) {
		if (!hasRequestForMsgId(responseMsgId)) {
			return null;
		}

		// Checked then fetched separately; a concurrent removal in between makes get return null
		// and this throw.
		return requestById.get(responseMsgId).getMsg();
	}

	/**
	 * Friendly API to determine if request exists for respMsg
	 * 
	 * @param respMsg
	 *            is response message
	 * @return true if a pending request exists for the response
	 */
	public boolean hasRequestMessage(MessageType respMsg) {
		MessageType request = getRequestForResp(respMsg);
		return (request != null);
	}

	/**
	 * Get the request message for given response
	 * 
	 * @param respMsg
	 *            is response message
	 * @return message corresponding the corresponding request; null if not
	 *         found.
	 */
	private MessageType getRequestForResp(MessageType respMsg) {
		String msgid = respMsg.getMessageId();
		return getRequestForResp(msgid);
	}

	private MessageType getRequestForResp(String msgid) {
		if (msgid != null && hasRequestForMsgId(msgid)) {
			return requestById.get(msgid).getMsg();
		}
		return null;
	}

	/**
	 * Resets both counters to 0, so ids issued after a clear can repeat ids from before it.
	 */
	public void clear() {
		requestById.clear();

		if (nextMessageId != null) {
			nextMessageId.set(0);
		}

		clusteringMessageById.clear();

		if (nextInterNodeMessageId != null) {
			nextInterNodeMessageId.set(0);
		}
	}

	public boolean isResponseFromLina(MessageType msg) {
		String name = msg.getName();
		logger.trace("Received message from lina:" + name);
		switch (name) {
		/*
		 * These response message types are sent by LINA only to CD of Local node
		 */
		case "CONFIG_XML_RESPONSE":
		case "SHOW_XML_RESPONSE":
		case "Cluster-Register-Response":
		case "Cluster-Hold-Response":
		case "Cluster-Release-Response":
		case "Cluster-File-Copy-Response":
		case "Cluster-App-Sync-Done-Response":
		case "Cluster-App-Sync-Timeout":
		case "Cluster-Hold-Request-Timeout":
		case "Cluster-Hold-Request-Abort":
		case "Cluster-Ssp-Deploy-Response":
		case "Cluster-Ssp-Rollback-Request":
		case "Cd-Interface-Response":
			return true;
		}

		return false;
	}

	/**
	 * Remove entry corresponding to the message from RequestResponseMessageMap.
	 * 
	 * @param msgId
	 *            is message id of the request
	 */
	public void removeEntry(String msgId) {
		// Null or empty ids are treated as absent; removal never throws for them.
		if (null == msgId || msgId.isEmpty()) {
			logger.debug("Entry with msgid=" + msgId + " is not present");
			return;
		}
		if (!requestById.containsKey(msgId)) {
			logger.debug("Entry with msgid=" + msgId + " is not present");
			return;
		}

		logger.trace(StringUtils.getPrintableMessage(
				requestById.get(msgId).getMsg(),
				" Removing request message from request map corresponding to msgId = "
						+ msgId));
		requestById.remove(msgId);

	}

	/**
	 * Remove entry corresponding to the message from RequestResponseMessageMap.
	 * 
	 * @param message
	 *            message to be removed
	 */
	public void removeEntry(MessageType message) {
		removeEntry(message.getMessageId());
	}

	public void printMsgMap() {
		StringBuilder sb = new StringBuilder();
		sb.append("requestById map:\n");
		for (Map.Entry<String, MessageCountPair> entry : requestById.entrySet()) {
			sb.append(StringUtils.getPrintableMessage(entry.getValue().getMsg(),
					" Msg\n"));
		}

		sb.append("\n Size of Map = " + requestById.size());

		sb.append("clusteringMsgMap:\n");
		for (Map.Entry<Integer, ClusteringMessage> entry : clusteringMessageById
				.entrySet()) {
			sb.append(StringUtils.getPrintableClusteringMessage(
					entry.getValue(), "\nClustering Msg\n"));
		}

		sb.append("\n Size of Map = " + clusteringMessageById.size());

		logger.trace(sb.toString());
	}

	public void setExpectedResponseCountFromMsgDelivery(String requestMsgId,
			int deliverMessageCount) {
		if (!hasRequestForMsgId(requestMsgId)) {
			return;
		}

		MessageCountPair messageCountPair = requestById.get(requestMsgId);
		messageCountPair.setExpectedResponseCount(deliverMessageCount);

		MessageType requestMessage = messageCountPair.getMsg();
		logger.trace(StringUtils.getPrintableMessage(requestMessage,
				" Msg Delivery count has been set to:" + deliverMessageCount));
	}

	public void updateMsgMapOnMsgDeliveryFailure(String requestMsgId) {

		if (!hasRequestForMsgId(requestMsgId)) {
			logger.debug("Unable to find request in map for msgId: "
					+ requestMsgId);
			return;
		}

		MessageCountPair messageCountPair = requestById.get(requestMsgId);
		// Can still be null if another thread removed the entry after the check above.
		if (messageCountPair == null) {
			return;
		}

		MessageType requestMessage = messageCountPair.getMsg();

		if (this.shouldLookInContentMapRequest(requestMessage)) {

			String xmlContent = StringUtils.addClusteringTag(requestMessage
					.getContent());
			ClusteringMessage clusteringMessage = (ClusteringMessage) JibxXMLUtility
					.unmarshallMessage(xmlContent, ClusteringMessage.class);
			int interNodeMsgId = clusteringMessage.getInterNodeMsgId();

			logger.trace(StringUtils.getPrintableMessage(requestMessage,
					"Found interNodeMsgId: " + interNodeMsgId));

			// Removing here stops a failed delivery from leaving an interNodeMsgId that a later
			// response could still match.
			if (clusteringMessageById.containsKey(interNodeMsgId)) {
				logger.trace("Deleting clustering message with interNodeId:"
						+ interNodeMsgId);
				clusteringMessageById.remove(interNodeMsgId);
			} else {
				logger.error("Unable to find clustering message with interNodeId:"
						+ interNodeMsgId);
			}
		}

		logger.trace(StringUtils.getPrintableMessage(
				messageCountPair.getMsg(),
				" Removing message from updateMsgMapOnMsgDeliveryFailure"));

		// Both maps are cleaned for clustering requests; other requests only leave requestById.
		removeEntry(requestMsgId);
	}

	/**
	 * Used to determine if there is a pending request corresponding to this
	 * message id.
	 * 
	 * @param messageId
	 * @return true if there is a request pending with the message id; false if
	 *         there is no such request
	 */
	public boolean hasRequestForMsgId(String messageId) {
		// If messageId is null, maps responds with null in get
		if (messageId == null) {
			return false;
		}

		MessageCountPair messageCountPair = requestById.get(messageId);
		// A pair holding a null message is treated the same as no entry.
		if (messageCountPair == null || messageCountPair.getMsg() == null) {
			logger.trace("There is no request corresponding to msgId = "
					+ messageId);
			return false;
		}
		return true;
	}

	/**
	 * This function determines of the given message is in the
	 * ContentToRequestResponseMap
	 * 
	 * @param message
	 *            is the requestMessage to be checked
	 * @return true if the requestMsg is in ContentToRequestResponseMap, else
	 *         returns false
	 */
	public boolean shouldLookInContentMapRequest(MessageType message) {
		boolean isInContentMap = false;
		isInContentMap = shouldLookInContentMapRequest(message.getName());
		logger.trace(StringUtils.getPrintableMessage(message,
				" shouldLookInContentMapRequest returned: " + isInContentMap));
		return isInContentMap;
	}

	/**
	 * This function determines of the given message is in the
	 * ContentToRequestResponseMap
	 * 
	 * @param msgName
	 *            is the name of the request message to be checked
	 * @return true if the requestMsg is in ContentToRequestResponseMap, else
	 *         returns false
	 */
	public boolean shouldLookInContentMapRequest(String msgName) {
		boolean isInContentMap = false;

		// A null msgName makes this switch throw NullPointerException.
		switch (msgName) {
		/* These messages are tracked in the clusteringMessageById map */
		case "Cluster-App-Conf-Apply-Request":
		case "Cluster-App-Conf-Finalize-Request":
		case "Cluster-App-Conf-Rollback-Request":
		case "Cluster-Ssp-Deploy-Request":
		case "Cluster-Ssp-Rollback-Request":
			isInContentMap = true;
			break;

		/* The rest of the messages are handled through requestById map */
		default:
			isInContentMap = false;
		}

		return isInContentMap;
	}

	/**
	 * This function determines of the given message is in the
	 * ContentToRequestResponseMap
	 * 
	 * @param msgName
	 *            is the name of the response message to be checked
	 * @return true if the response is in ContentToRequestResponseMap, else
	 *         returns false
	 */
	public boolean shouldLookInContentMapResponse(String msgName) {
		boolean isInContentMap = false;

		switch (msgName) {
		/* These messages are tracked in the clusteringMessageById map */
		case "Cluster-App-UnArchive-Response":
		case "Cluster-App-Conf-Apply-Response":
		case "Cluster-App-Conf-Finalize-Response":
		case "Cluster-App-Conf-Rollback-Response":
		case "Cluster-Ssp-Deploy-Response":
		case "Cluster-Ssp-Rollback-Response":
			isInContentMap = true;
			break;

		/* The rest of the messages are handled through requestById map */
		default:
			isInContentMap = false;
		}

		return isInContentMap;

	}

	/**
	 * Fetches the next ID to be allocated from the list and increments it
	 *
	 * @return the allocated message Id
	 */
	public int incrementAndGetNextInterNodeMessageId() {
		// Pre-increment, so the first inter-node id handed out is 1, not 0.
		return nextInterNodeMessageId.incrementAndGet();
	}

	public boolean shouldProcessClusteringMessage(MessageType message) {

		boolean doProcessClusteringMessage = false;

		// Match by outer message id first; only if that fails, fall back to the interNodeMsgId in
		// the content.
		if (this.hasRequestMessage(message)) {
			doProcessClusteringMessage = true;
		} else if (this.shouldLookInContentMapResponse(message.getName())) {
			// unmarshall the xml and check whether the resposne exist in the
			// contentToReqResp Map
			String xmlContent = message.getContent();
			ClusteringMessage clusteringMessage = (ClusteringMessage) JibxXMLUtility
					.unmarshallMessage(xmlContent, ClusteringMessage.class);
			int interNodeMsgId = clusteringMessage.getInterNodeMsgId();

			logger.trace(StringUtils.getPrintableMessage(message,
					"Found interNodeMsgId: " + interNodeMsgId));

			if (clusteringMessageById.containsKey(interNodeMsgId)) {
				doProcessClusteringMessage = true;
			}
		}

		return doProcessClusteringMessage;
	}

	public void removeRequestMsgFromMapIfFromLina(MessageType message) {
		if (isResponseFromLina(message)) {
			logger.trace(StringUtils.getPrintableMessage(message,
					" Removing lina messasge"));
			removeEntry(message);
		}
	}

	/**
	 * On a message delivery confirmation, removes the pending request with the
	 * given message id, unless the request has clustering content.
	 * 
	 * @param requestMsgId
	 *            message id of the request
	 */
	public void removeRequestForMsgDeliveryConfirmation(String requestMsgId) {
		if (!hasRequestForMsgId(requestMsgId)) {
			logger.trace("Request not found for cluster-msg-delivery-conf: "
					+ requestMsgId);
			return;
		}

		MessageType requestMessage = getRequestForResp(requestMsgId); 
		// Clustering requests stay until their content-matched response or a delivery failure; a
		// delivery confirmation alone is not enough.
		if (!shouldLookInContentMapRequest(requestMessage)) {
			logger.trace("Removing request for cluster-msg-delivery-conf:"
					+ requestMsgId);
			removeEntry(requestMessage);
		} else {
			logger.trace("Not removing request for cluster-msg-delivery-conf:"
					+ requestMsgId + " as it has clustering content");
		}

	}

	/*
	 * Return true: If this is the first request messages received from Master
	 * Return false:Otherwise (means duplicate messages received from lina)
	 */
	public boolean shouldProcessClusteringMessageRequestFromMaster(MessageType requestMessageFromMaster) {
		ClusteringDeploymentGlobalVars clusteringDeploymentGlobalVars = ClusteringDeploymentGlobalVars
				.getClusteringDeploymentGlobalVars();
		boolean processClusterMessage = false;
		String requestMessageId = requestMessageFromMaster
				.getMessageId();
		String requestMessageName = requestMessageFromMaster.getName();
		// A message id is seen as processed once it is in this map; this class never removes
		// entries, so a repeated id is always dropped.
		if (clusteringDeploymentGlobalVars
				.getClusterRequestMessageMapReceivedFromMasterOnSlaves()
				.containsKey(requestMessageId)) {
			logger.error("Duplicate message received from Lina. So dropping the message with Message Id:"
					+ requestMessageId
					+ " and Message Name:"
					+ requestMessageName);
		} else {
			logger.trace("This is the Unique message received from Master, so CD on Slaves/Standby should process it");
			clusteringDeploymentGlobalVars
			.getClusterRequestMessageMapReceivedFromMasterOnSlaves()
			.put(requestMessageId, requestMessageName);
			processClusterMessage = true;
		}
		return processClusterMessage;
	}
}
