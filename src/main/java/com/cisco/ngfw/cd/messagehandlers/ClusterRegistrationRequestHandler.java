/*
 * Registers this node's clustering endpoint with LINA and captures the reply.
 * formCommandRequestFromContext puts the endpoint name into a ClusteringMessage and wraps it in a
 * Cluster-Register-Request from client 1 to client 0 on the same node, with a fresh message id.
 * populateAndReturnResponseMap reverses the wrapping by restoring the clustering tag and
 * unmarshalling the reply. The request loses its clustering tags when serialized and the reply
 * gets the tag back, so both methods depend on the same StringUtils tag handling.
 */
package com.cisco.ngfw.cd.messagehandlers;

import com.cisco.ngfw.cd.Exceptions.MessageHandlerException;
import com.cisco.ngfw.cd.utility.Context;
import com.cisco.ngfw.configdispatcher.EndPointMapper;
import com.cisco.ngfw.configdispatcher.store.HaState;
import com.cisco.ngfw.configdispatcher.store.StateStore;
import com.cisco.ngfw.configdispatcher.utils.HelperUtils;
import com.cisco.ngfw.configdispatcher.utils.StringUtils;
import com.cisco.ngfw.messages.AddressType;
import com.cisco.ngfw.messages.ClusteringMessage;
import com.cisco.ngfw.messages.JibxXMLUtility;
import com.cisco.ngfw.messages.MessageType;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * The Cluster Registration Request Handler
 *
 */
public class ClusterRegistrationRequestHandler extends
        AbstractCdMessageHandler {
    
    /**
     *  Cluster Registration Request
     */
    private static final String CLUSTER_REGISTER_REQUEST = "Cluster-Register-Request";
    private static Logger logger = Logger.getLogger(ClusterRegistrationRequestHandler.class);

    /**
     * The endpoint is read from the EndPointMapper when the instance is built.
     * setClusteringEndPoint replaces it, and each request uses whatever value is set when it is
     * formed.
     */
    private String clusteringEndPoint = EndPointMapper.getEndPointMapper()
            .getCdClusteringServerEndpoint();
    
    @Override
    protected Map<String, Object> populateAndReturnResponseMap(
            Context context, MessageType commandResponse)
    {
        Map<String, Object> commandResponseMap = new HashMap<String, Object>();

        // Both paths wrap, unmarshal, log and store the reply under "Cluster-Register-Response" in
        // the same way. No status is validated, and no "error" key is ever added.
        if ("<status>50</status>".equalsIgnoreCase(commandResponse.getContent())) {
                commandResponse
                        .setContent(StringUtils.addClusteringTag(commandResponse.getContent()));
                ClusteringMessage responseMessage = (ClusteringMessage) JibxXMLUtility
                        .unmarshallMessage(commandResponse.getContent(), ClusteringMessage.class);

                logger.debug(StringUtils.getPrintableClusteringMessage(
                        responseMessage, "Cluster register response received : "));
                commandResponseMap.put("Cluster-Register-Response", responseMessage);
                return commandResponseMap;
        }

        commandResponse
                .setContent(StringUtils.addClusteringTag(commandResponse.getContent()));
        ClusteringMessage responseMessage = (ClusteringMessage) JibxXMLUtility
                .unmarshallMessage(commandResponse.getContent(), ClusteringMessage.class);

        logger.debug(StringUtils.getPrintableClusteringMessage(
                responseMessage, "Cluster register response received : "));
        commandResponseMap.put("Cluster-Register-Response", responseMessage);
        return commandResponseMap;
    }
    
    @Override
    protected MessageType formCommandRequestFromContext(Context context)
            throws MessageHandlerException
    {
        // The context is not read here. The node id comes from the stored HA state and the
        // endpoint from this instance's field.
        HaState haState = StateStore.getStateStoreInstance().loadHaState();
        logger.debug("Trying to send cluster registration request");

        // Need to form a clustering message request.
        ClusteringMessage clusteringMessage = new ClusteringMessage();
        clusteringMessage.setFromLinaChannelName(clusteringEndPoint);
        
        AddressType dest = new AddressType();
        dest.setClientId(0);
        dest.setNodeId(haState.getNodeId());

        return addClusterRegistrationRequestToMessageType(haState, clusteringMessage,
                CLUSTER_REGISTER_REQUEST, dest);
    }
    
    private MessageType addClusterRegistrationRequestToMessageType(HaState haState,
                                            ClusteringMessage clusteringMessage,
                                            String clusteringMessageType,
                                            AddressType to) {

        final AddressType from = new AddressType();
        // The sender is client 1 and the receiver is client 0, and both carry this node's id from
        // the HA state.
        from.setClientId(1);
        from.setNodeId(haState.getNodeId());

        MessageType regRequestMsgtype = new MessageType();
        regRequestMsgtype.setTo(to);
        regRequestMsgtype.setFrom(from);
        regRequestMsgtype.setName(clusteringMessageType);
        regRequestMsgtype.setMessageId(HelperUtils.getNextMessageId());

        String msgContent = null;
        // With a null ClusteringMessage the content stays unset and the trace logs show null.
        // formCommandRequestFromContext always passes a new message.
        if (clusteringMessage != null) {
            logger.trace(StringUtils.getPrintableClusteringMessage(clusteringMessage,
                    "Sending ClusteringMessage "));
            msgContent = JibxXMLUtility.marshallMessage(clusteringMessage);
            logger.trace("Serialized version of message being sent:" + msgContent);            
            // The marshalled XML loses its outer clustering element before it becomes the message
            // content.
            regRequestMsgtype.setContent(StringUtils.stripClusteringTags(msgContent));
        }

        logger.trace(StringUtils.getPrintableMessage(regRequestMsgtype,
                "Sending message to Lina:"));
        logger.trace("Serialized version of message being sent:" + msgContent);
        logger.debug(StringUtils.getPrintableMessage(regRequestMsgtype,
                "Clustering Message sent out of ConfigDispatcher:"));
        return regRequestMsgtype;
    }

    /**
     * Affects only requests formed after this call.
     */
    public void setClusteringEndPoint(String clusteringEndPoint) {
        this.clusteringEndPoint = clusteringEndPoint;
    }
}
