/*
 * Builds the Start-Config-Sequence request sent from this node to its peer, carrying the
 * deployment type, this device's version and, when present, the session id from the deployment
 * context. Messages passed to handle go to the CCM message router, and delivery confirmations
 * become the response map through the shared base-class helper.
 */
package com.cisco.ngfw.cd.messagehandlers;

import com.cisco.ngfw.cd.Exceptions.MessageHandlerException;
import com.cisco.ngfw.cd.utility.Context;
import com.cisco.ngfw.cd.utility.DeploymentContext;
import com.cisco.ngfw.configdispatcher.communicators.CcmCommunicatorImpl;
import com.cisco.ngfw.configdispatcher.store.HaState;
import com.cisco.ngfw.configdispatcher.store.StateStore;
import com.cisco.ngfw.messages.AddressType;
import com.cisco.ngfw.messages.ClusteringMessage;
import com.cisco.ngfw.messages.MessageType;

import java.util.Map;

import org.apache.log4j.Logger;

public  class StartConfigSequenceCommandHandler extends AbstractCdMessageHandler {

    private static Logger logger = Logger.getLogger(StartConfigSequenceCommandHandler.class);

    @Override
    public void handle(MessageType message) {
        CcmCommunicatorImpl.getInstance().getMsgRouter().handle(message);
    }

    @Override
    protected Map<String, Object> populateAndReturnResponseMap(Context context, MessageType response) throws MessageHandlerException {
        return processClusterMessageDeliveryConfirmationResponse(context, response);
    }

    @Override
    protected MessageType formCommandRequestFromContext(Context context) throws MessageHandlerException {
        HaState haState;

        if (null == context) {
            throw new MessageHandlerException("Context cannot be null");
        }

        // The stored HA state supplies this node's side of the addressing in
        // addClusterRequestToMessageType.
        haState = StateStore.getStateStoreInstance().loadHaState();

        logger.debug("Trying to send start config sequence to peer");
        ClusteringMessage clusteringMessage = new ClusteringMessage();
        AddressType dest = new AddressType();
        dest.setClientId(1);
        // The destination is read from DC_PEER_NODE_ID, so the caller must set it before sending.
        dest.setNodeId((Integer)context.get("DC_PEER_NODE_ID"));
        // The cast requires a DeploymentContext; the type it carries is what
        // StandbyDeployFlowHandler records from this message.
        clusteringMessage.setDeploymentTypeFromUM(((DeploymentContext)context).getDeploymentType().toString());
        setDeviceVersion(clusteringMessage);

        // The session id is optional; without it the message carries none.
        if (context.containsKey("SESSION_ID")) {
            clusteringMessage.setSessionId((Long)context.get("SESSION_ID"));
        }
        return addClusterRequestToMessageType(haState, clusteringMessage,
                "Start-Config-Sequence", dest);
    }
}
