/*
 * Builds the reply to a cluster node-info request: the request message and the JSON reply body are
 * taken from the context, and the reply is addressed from this node, as recorded in the stored HA
 * state, back to the requester's node under the request's message id. The delivery-confirmation
 * result of sending it is turned into the response map by the shared base-class helper.
 */
package com.cisco.ngfw.cd.messagehandlers;

import com.cisco.ngfw.cd.Exceptions.MessageHandlerException;
import com.cisco.ngfw.cd.utility.Context;
import com.cisco.ngfw.configdispatcher.store.HaState;
import com.cisco.ngfw.configdispatcher.store.StateStore;
import com.cisco.ngfw.messages.AddressType;
import com.cisco.ngfw.messages.MessageType;

import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Sends the Cluster-Node-Info-Response back to the requesting node
 *
 */
public class SendClusterNodeDetailsResponse extends AbstractCdMessageHandler {
    private static Logger logger = Logger.getLogger(SendClusterNodeDetailsResponse.class);

    @Override
    protected Map<String, Object> populateAndReturnResponseMap(Context context, MessageType commandResponse) throws MessageHandlerException {
        return processClusterMessageDeliveryConfirmationResponse(context, commandResponse);
    }

    @Override
    protected MessageType formCommandRequestFromContext(Context context) throws MessageHandlerException {
        // Both keys must already be in the context; a missing request would fail when its message
        // id and sender are read below.
        MessageType requestMsg = (MessageType)context.get("Cluster-Node-Info-Request");
        String jsonString = (String)context.get("Cluster-Node-Info-Response");
        MessageType responseMsg = createClusterResponseMessage(requestMsg, "Cluster-Node-Info-Response", jsonString);
        return responseMsg;
    }

    private MessageType createClusterResponseMessage(MessageType requestMsg, String messageName, String jsonString) {

        logger.info("createClusterResponseMessage : Creating cluster response message : " + messageName );
        HaState haState = StateStore.getStateStoreInstance().loadHaState();
        MessageType clusterResponseMessage = new MessageType();
        clusterResponseMessage.setName(messageName);
        // Reusing the request's message id lets the requester match this reply to its request.
        clusterResponseMessage.setMessageId(requestMsg.getMessageId());


        AddressType fromAddress = new AddressType();
        fromAddress.setClientId(1);
        // The sender node id comes from the persisted HA state loaded above.
        fromAddress.setNodeId(haState.getNodeId());
        clusterResponseMessage.setFrom(fromAddress);

        AddressType toAddress = new AddressType();
        toAddress.setClientId(1);
        // Addressing the reply to requestMsg.getFrom() sends the answer to whichever node asked.
        toAddress.setNodeId(requestMsg.getFrom().getNodeId());
        clusterResponseMessage.setTo(toAddress);

        clusterResponseMessage.setContent(jsonString);
        logger.debug("createClusterResponseMessage : Created cluster response message Name : " + clusterResponseMessage.getName());
        logger.debug("createClusterResponseMessage : Created cluster response message Content: " + clusterResponseMessage.getContent());

        return clusterResponseMessage;
    }
}
