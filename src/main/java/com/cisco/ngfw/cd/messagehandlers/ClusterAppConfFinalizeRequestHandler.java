/*
 * Sends a Cluster-App-Conf-Finalize-Request clustering message to the peer named by
 * DC_PEER_NODE_ID. When the delivery status is 1, it registers with the aggregator to collect
 * Cluster-App-Conf-Finalize-Response replies. The flow matches the apply request, but without the
 * CCL IP or session id. The inter-node id that formCommandRequestFromContext stores in the context
 * is read back when the reply is processed.
 */
package com.cisco.ngfw.cd.messagehandlers;

import com.cisco.ngfw.cd.Exceptions.MessageHandlerException;
import com.cisco.ngfw.cd.utility.ClusteringResponseAggregator;
import com.cisco.ngfw.cd.utility.Context;
import com.cisco.ngfw.cd.utility.DeploymentContext;
import com.cisco.ngfw.cd.workflow.RegistryUtil;
import com.cisco.ngfw.configdispatcher.store.HaState;
import com.cisco.ngfw.configdispatcher.store.StateStore;
import com.cisco.ngfw.messages.AddressType;
import com.cisco.ngfw.messages.ClusteringMessage;
import com.cisco.ngfw.messages.MessageType;

import java.util.Map;

import org.apache.log4j.Logger;

public class ClusterAppConfFinalizeRequestHandler extends AbstractCdMessageHandler {

	private static Logger logger = Logger.getLogger(ClusterAppConfFinalizeRequestHandler.class);

	@Override
	protected Map<String, Object> populateAndReturnResponseMap(Context context, MessageType commandResponse)
			throws MessageHandlerException {
		Map<String, Object> responseMap = processClusterMessageDeliveryConfirmationResponse(context, commandResponse);
		if (!responseMap.containsKey("error")) {
			int status = (int) responseMap.get("ClusterMsgDeliveryConfirmationStatus");
			// Statuses other than 1 return the map without registering; an "error" entry skips
			// this block entirely.
			if (status == 1) {
				// This key was set by formCommandRequestFromContext during the same send; if it is
				// missing, the unboxing throws NullPointerException.
				int interNodeMessageId = (int) context.get("DC_INTER_NODE_MSG_ID");
				int noOfSlaves = (int) responseMap.get("Cluster Slave Node Count");
				ClusteringResponseAggregator.getInstance().registerForAggregation("Cluster-App-Conf-Finalize-Response", interNodeMessageId, noOfSlaves);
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
		DeploymentContext context = (DeploymentContext) ctx;
		logger.debug("Trying to send Cluster-App-Conf-Finalize-Request request");

		// Create ClusteringMessage
		ClusteringMessage clusteringMessage = new ClusteringMessage();
		clusteringMessage.setFilePathName(context.getDbFilePathName());
		// A new inter-node id is drawn on every call, so a resend forms a separate aggregation
		// key.
		context.put("DC_INTER_NODE_MSG_ID", RegistryUtil.getInstance().getRequestResponseMessageMap().incrementAndGetNextInterNodeMessageId());
		clusteringMessage.setInterNodeMsgId((Integer) context.get("DC_INTER_NODE_MSG_ID"));
		clusteringMessage.setDeploymentTypeFromUM(context.getDeploymentType().toString());
		setDeviceVersion(clusteringMessage);
		// The transaction id lets replies be tied back to the deployment.
		clusteringMessage.setTransactionId(context.getTransactionId());

		// Bind ClusterMessage to MessageType
		AddressType dest = new AddressType();
		dest.setClientId(1);
		// DC_PEER_NODE_ID must hold an Integer and chooses the destination node.
		dest.setNodeId((Integer) context.get("DC_PEER_NODE_ID"));
		return addClusterRequestToMessageType(haState, clusteringMessage, "Cluster-App-Conf-Finalize-Request",
				dest);

	}

	/**
	 * The empty body replaces the interface default, which throws, so delivered messages are
	 * simply ignored.
	 */
	@Override
	public void handle(MessageType message) throws MessageHandlerException {}
}
