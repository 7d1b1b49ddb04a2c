/*
 * Builds the End-Config-Sequence clustering request for the peer node and reads back its delivery
 * confirmation. formCommandRequestFromContext resolves the destination node under client id 1 and
 * may add a restart-or-abort tag and node-rejoin retry details. It then wraps everything with the
 * loaded HA state. populateAndReturnResponseMap hands the reply to the shared cluster confirmation
 * processing.
 */
package com.cisco.ngfw.cd.messagehandlers;

import com.cisco.ngfw.cd.Exceptions.MessageHandlerException;
import com.cisco.ngfw.cd.utility.Context;
import com.cisco.ngfw.cd.utility.DeploymentContext;
import com.cisco.ngfw.cd.utility.DeploymentHelper;
import com.cisco.ngfw.configdispatcher.communicators.CcmCommunicatorImpl;
import com.cisco.ngfw.configdispatcher.store.HaState;
import com.cisco.ngfw.configdispatcher.store.StateStore;
import com.cisco.ngfw.messages.AddressType;
import com.cisco.ngfw.messages.ClusteringMessage;
import com.cisco.ngfw.messages.MessageType;

import java.util.Map;

import org.apache.log4j.Logger;

public class EndConfigSequenceCommandHandler extends AbstractCdMessageHandler {

    private static Logger logger = Logger.getLogger(EndConfigSequenceCommandHandler.class);

    @Override
    public void handle(MessageType message) {
        CcmCommunicatorImpl.getInstance().getMsgRouter().handle(message);

    }

    @Override
    protected Map<String, Object> populateAndReturnResponseMap(Context context, MessageType response)
            throws MessageHandlerException {
        return processClusterMessageDeliveryConfirmationResponse(context, response);
    }

    @Override
    protected MessageType formCommandRequestFromContext(Context context) throws MessageHandlerException {
        DeploymentContext dctx = null;

        if (null == context) {
            throw new MessageHandlerException("Context cannot be null");
        }
        ClusteringMessage clusteringMessage = null;
        HaState haState = StateStore.getStateStoreInstance().loadHaState();
        logger.debug("Trying to send end config sequence to peer");

        AddressType dest = new AddressType();
        dest.setClientId(1);

        // look up the peer node id if it is not in the context yet
        if (null == context.get("DC_PEER_NODE_ID")) {
            // The looked-up id is stored back into the context, so later requests using the same
            // context reuse it.
            context.put("DC_PEER_NODE_ID", DeploymentHelper.getPeerNodeId());
        }
        dest.setNodeId((Integer) context.get("DC_PEER_NODE_ID"));

        // Only the key's presence matters, not its value; when present, the message carries the
        // restart-or-abort tag for the destination node.
        if (null != context.get("IS_ROLLBACK_REQUIRED")) {
            clusteringMessage = new ClusteringMessage();
            checkAndAddRestartOrAbortTag(dest.getNodeId(), clusteringMessage, false, true);
        }

        try {
            // A context that is not a DeploymentContext leaves dctx null, and the rejoin retry
            // fields are skipped.
            dctx = (DeploymentContext) context;
        } catch (ClassCastException e) {
            logger.error("Error while casting", e);
        }

        // -1 means no rejoin retry count is set; a set count creates the message if the rollback
        // branch did not.
        if (dctx != null && dctx.getNodeRejoinRetryCount() != -1
                && dctx.getNodeRejoinRetryCount() != -1) {
            if (clusteringMessage == null) {
                clusteringMessage = new ClusteringMessage();
            }
            clusteringMessage.setSlaveNodeRejoinRetryWaitTime(dctx.getNodeRejoinRetryWaitTime());
            clusteringMessage.setSlaveNodeRejoinRetryCount(dctx.getNodeRejoinRetryCount());
            // resetting the node rejoin retry count to the unknown value,
            // as it should not be reused for the next request.
            dctx.setNodeRejoinRetryCount(-1);
        }

        // clusteringMessage may still be null here when neither rollback nor rejoin data applies,
        // and it is passed on as is.
        return addClusterRequestToMessageType(haState, clusteringMessage, "End-Config-Sequence", dest);

    }

}
