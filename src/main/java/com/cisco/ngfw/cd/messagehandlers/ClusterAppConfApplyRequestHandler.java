/*
 * Builds a Cluster-App-Conf-Apply-Request clustering message for a peer node, and registers for
 * reply aggregation once delivery is confirmed. formCommandRequestFromContext draws a fresh
 * inter-node message id and stores it in the context under DC_INTER_NODE_MSG_ID.
 * populateAndReturnResponseMap reads that key back, so both steps must see the same
 * DeploymentContext, as they do inside one sendCommandAndGetResponse call. Messages passed to
 * handle are forwarded to the CCM communicator's message router.
 */
package com.cisco.ngfw.cd.messagehandlers;

import com.cisco.ngfw.cd.Exceptions.MessageHandlerException;
import com.cisco.ngfw.cd.utility.ClusteringResponseAggregator;
import com.cisco.ngfw.cd.utility.Context;
import com.cisco.ngfw.cd.utility.DeploymentContext;
import com.cisco.ngfw.cd.workflow.RegistryUtil;
import com.cisco.ngfw.configdispatcher.communicators.CcmCommunicatorImpl;
import com.cisco.ngfw.configdispatcher.store.HaState;
import com.cisco.ngfw.configdispatcher.store.StateStore;
import com.cisco.ngfw.messages.AddressType;
import com.cisco.ngfw.messages.ClusteringMessage;
import com.cisco.ngfw.messages.MessageType;

import java.util.Map;

import org.apache.log4j.Logger;

public class ClusterAppConfApplyRequestHandler extends AbstractCdMessageHandler {

	private static Logger logger = Logger.getLogger(ClusterAppConfApplyRequestHandler.class);

	@Override
	public void handle(MessageType message) {
		CcmCommunicatorImpl.getInstance().getMsgRouter().handle(message);
	}

	@Override
	protected Map<String, Object> populateAndReturnResponseMap(Context context, MessageType response)
			throws MessageHandlerException {

		// The shared routine returns either an "error" entry (timeout status 50 or a status
		// outside 1..50) or the status, inter-node id and slave count.
		Map<String, Object> responseMap = processClusterMessageDeliveryConfirmationResponse(context, response);
		if (!responseMap.containsKey("error")) {
			int status = (int) responseMap.get("ClusterMsgDeliveryConfirmationStatus");
			// Only status 1 registers; statuses 2..50 are returned with nothing registered. For
			// example, status 1 with a slave count of 3 makes the aggregator expect three replies
			// for this inter-node id.
			if (status == 1) {
				// Unboxing cast: a missing key throws NullPointerException rather than returning a
				// default.
				int interNodeMessageId = (int) context.get("DC_INTER_NODE_MSG_ID");
				int noOfSlaves = (int) responseMap.get("Cluster Slave Node Count");
				ClusteringResponseAggregator.getInstance().registerForAggregation("Cluster-App-Conf-Apply-Response", interNodeMessageId, noOfSlaves);
			}
		}
		return responseMap;
	}

	@Override
	protected MessageType formCommandRequestFromContext(Context ctx) throws MessageHandlerException {
		if (null == ctx) {
			throw new MessageHandlerException("Context cannot be null");
		}

		HaState haState = StateStore.getStateStoreInstance().loadHaState();
		// Any Context that is not a DeploymentContext fails here with ClassCastException.
		DeploymentContext context = (DeploymentContext) ctx;
		logger.debug("Trying to send Cluster-App-Conf-Apply-Request request");

		// Create ClusteringMessage
		ClusteringMessage clusteringMessage = new ClusteringMessage();
		clusteringMessage.setFilePathName(context.getDbFilePathName());
		// Each call increments the shared counter, so every request gets its own aggregation key.
		context.put("DC_INTER_NODE_MSG_ID", RegistryUtil.getInstance().getRequestResponseMessageMap().incrementAndGetNextInterNodeMessageId());
		clusteringMessage.setInterNodeMsgId((Integer) context.get("DC_INTER_NODE_MSG_ID"));

		// The CCL IP is optional and is set only when the caller supplied it.
		String cclIp = (String) ctx.get("DC_MASTER_CCL_IP");
		if (cclIp != null) {
			clusteringMessage.setCclTapNLPIP(cclIp);
		}

		clusteringMessage.setDeploymentTypeFromUM(context.getDeploymentType().toString());
		setDeviceVersion(clusteringMessage);
		clusteringMessage.setTransactionId(context.getTransactionId());
		if (context.containsKey("SESSION_ID")) {
			// SESSION_ID must hold a Long or the cast fails.
			clusteringMessage.setSessionId((Long) context.get("SESSION_ID"));
		}

		// Bind ClusterMessage to MessageType
		AddressType dest = new AddressType();
		dest.setClientId(1);
		dest.setNodeId((Integer) context.get("DC_PEER_NODE_ID"));
		// addClusterRequestToMessageType fills the sender address from the local HA node id and
		// assigns the message id.
		return addClusterRequestToMessageType(haState, clusteringMessage, "Cluster-App-Conf-Apply-Request",
				dest);

	}
}
