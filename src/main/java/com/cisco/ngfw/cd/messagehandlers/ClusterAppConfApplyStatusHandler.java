/*
 * Reports this node's app-conf apply phase to the master node as a Cluster-App-Conf-Apply-Status
 * message. Its content is JSON from ClusterAppConfApplyStatus.toJson, not a marshalled clustering
 * XML payload. The message is built by hand rather than through addClusterRequestToMessageType.
 * Its transaction id and PHASE come from the DeploymentContext, and its destination comes from
 * DC_MASTER_NODE_ID. The reply goes through the shared delivery-confirmation parser and no
 * aggregation is registered. Incoming messages given to handle go to the CCM communicator's
 * router.
 */
package com.cisco.ngfw.cd.messagehandlers;

import com.cisco.ngfw.cd.Exceptions.MessageHandlerException;
import com.cisco.ngfw.cd.utility.Context;
import com.cisco.ngfw.cd.utility.DeploymentContext;
import com.cisco.ngfw.configdispatcher.communicators.CcmCommunicatorImpl;
import com.cisco.ngfw.configdispatcher.store.HaState;
import com.cisco.ngfw.configdispatcher.store.StateStore;
import com.cisco.ngfw.configdispatcher.utils.HelperUtils;
import com.cisco.ngfw.configdispatcher.utils.StringUtils;
import com.cisco.ngfw.messages.AddressType;
import com.cisco.ngfw.messages.ClusterAppConfApplyStatus;
import com.cisco.ngfw.messages.MessageType;

import java.util.Map;

import org.apache.log4j.Logger;

public class ClusterAppConfApplyStatusHandler extends AbstractCdMessageHandler {

	private static Logger logger = Logger.getLogger(ClusterAppConfApplyStatusHandler.class);

	@Override
	public void handle(MessageType message) {
		CcmCommunicatorImpl.getInstance().getMsgRouter().handle(message);
	}

	@Override
	protected Map<String, Object> populateAndReturnResponseMap(Context context, MessageType response)
			throws MessageHandlerException {
		// Unlike the request handlers, nothing is registered with the aggregator; a timeout comes
		// back as the "error" entry.
		return processClusterMessageDeliveryConfirmationResponse(context, response);
	}

	@Override
	protected MessageType formCommandRequestFromContext(Context context) throws MessageHandlerException {
		String thisNodeName = null;

		if (null == context) {
			throw new MessageHandlerException("Context cannot be null");
		}

		// The local node id from HA state becomes the sender address.
		HaState haState = StateStore.getStateStoreInstance().loadHaState();
		int thisNodeId = haState.getNodeId();

		// The master id is read as an Integer and used only for the destination address.
		Integer masterNodeId = (Integer) context.get("DC_MASTER_NODE_ID");

		ClusterAppConfApplyStatus clusterAppConfApplyStatusMsg = new ClusterAppConfApplyStatus();
		clusterAppConfApplyStatusMsg.setTransactionId(((DeploymentContext) context).getTransactionId());
		// PHASE must be a String present in the context; a missing value throws
		// NullPointerException on trim.
		clusterAppConfApplyStatusMsg.setAppConfApplyStatus(((String) context.get("PHASE")).trim());

		if (null != thisNodeName) {
			clusterAppConfApplyStatusMsg.setNodeId(thisNodeId);
			clusterAppConfApplyStatusMsg.setNodeName(thisNodeName);
		}

		MessageType clusterAppConfigApplyStatus = new MessageType();

		clusterAppConfigApplyStatus.setName("Cluster-App-Conf-Apply-Status");
		// Because the id is set here, sendCommandAndGetResponse keeps it and does not allocate
		// another.
		clusterAppConfigApplyStatus.setMessageId(HelperUtils.getNextMessageId());
		clusterAppConfigApplyStatus.setContent(clusterAppConfApplyStatusMsg.toJson());

		// Set the AddressType of this App Conf Apply status message.
		AddressType fromAddress = new AddressType();
		// Client id 1 on both addresses matches the addressing used by the clustering request
		// handlers.
		fromAddress.setClientId(1);
		fromAddress.setNodeId(thisNodeId);

		clusterAppConfigApplyStatus.setFrom(fromAddress);

		AddressType toAddress = new AddressType();
		toAddress.setClientId(1);
		toAddress.setNodeId(masterNodeId);
		clusterAppConfigApplyStatus.setTo(toAddress);

		logger.debug("AppCommunicatorImpl : createClusterResponseMessage : Created Cluster App Config Apply message Name : "
				+ clusterAppConfigApplyStatus.getName());
		logger.debug(
				"AppCommunicatorImpl : createClusterResponseMessage : Created Cluster App Config Apply message Content: "
						+ clusterAppConfigApplyStatus.getContent());

		logger.debug(
				StringUtils.getPrintableMessage(clusterAppConfigApplyStatus, "Cluster-App-Conf-Apply-Status formed is:"));

		// The caller registers this message's id with the communicator before sending it.
		return clusterAppConfigApplyStatus;
	}
}
