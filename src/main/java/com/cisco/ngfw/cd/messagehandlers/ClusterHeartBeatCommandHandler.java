/*
 * Builds the Cluster-Register-Heartbeat message sent to client 1 on the peer node named in the
 * context, with the device version attached. Its outcome is reported through the shared
 * delivery-confirmation processing.
 */
package com.cisco.ngfw.cd.messagehandlers;

import com.cisco.ngfw.cd.Exceptions.MessageHandlerException;
import com.cisco.ngfw.cd.utility.Context;
import com.cisco.ngfw.configdispatcher.communicators.CcmCommunicatorImpl;
import com.cisco.ngfw.configdispatcher.store.HaState;
import com.cisco.ngfw.configdispatcher.store.StateStore;
import com.cisco.ngfw.messages.AddressType;
import com.cisco.ngfw.messages.ClusteringMessage;
import com.cisco.ngfw.messages.MessageType;

import java.util.Map;

import org.apache.log4j.Logger;

public class ClusterHeartBeatCommandHandler extends AbstractCdMessageHandler {

    private static Logger logger = Logger.getLogger(ClusterHeartBeatCommandHandler.class);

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

        if (null == context) {
            throw new MessageHandlerException("Context cannot be null");
        }

        // The peer id is unboxed to int, so the context must contain DC_PEER_NODE_ID.
        int peerNodeId = (Integer) context.get("DC_PEER_NODE_ID");
        HaState haState = StateStore.getStateStoreInstance().loadHaState();
        logger.debug("Trying to send cluster HeartBeat request");

        ClusteringMessage clusteringMessage = new ClusteringMessage();

        AddressType dest = new AddressType();
        dest.setClientId(1);
        dest.setNodeId(peerNodeId);
        setDeviceVersion(clusteringMessage);

        // A restart marker takes precedence: when NGFW_MANAGER_RESTARTED is present,
        // checkAndAddRestartOrAbortTag is applied and any SESSION_ID is ignored. Otherwise a
        // SESSION_ID, which must be a Long, is copied into the message; with neither key the
        // heartbeat carries no extra tag.
        if(context.containsKey("NGFW_MANAGER_RESTARTED")){
        	checkAndAddRestartOrAbortTag(peerNodeId,clusteringMessage, true,false);
        }else if(context.containsKey("SESSION_ID")){
        	clusteringMessage.setSessionId((Long)context.get("SESSION_ID"));
        }
        return addClusterRequestToMessageType(haState, clusteringMessage, "Cluster-Register-Heartbeat", dest);
    }

}
