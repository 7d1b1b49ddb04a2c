package com.cisco.ngfw.cd.messagehandlers;

import com.cisco.ngfw.cd.Exceptions.MessageHandlerException;
import com.cisco.ngfw.cd.Exceptions.TimeoutException;
import com.cisco.ngfw.cd.database.NodeDetailsDBHandler;
import com.cisco.ngfw.cd.utility.Context;
import com.cisco.ngfw.cd.utility.DeploymentHelper;
import com.cisco.ngfw.cd.utility.NodeDetails;
import com.cisco.ngfw.configdispatcher.communicators.LinaCommunicatorImplSupportingInterfaceUpdates;
import com.cisco.ngfw.configdispatcher.interfaces.LinaCommunicatorInterface;
import com.cisco.ngfw.configdispatcher.store.HaState;
import com.cisco.ngfw.configdispatcher.utils.HelperUtils;
import com.cisco.ngfw.configdispatcher.utils.StringUtils;
import com.cisco.ngfw.messages.AddressType;
import com.cisco.ngfw.messages.ClusteringMessage;
import com.cisco.ngfw.messages.JibxXMLUtility;
import com.cisco.ngfw.messages.MessageType;
import com.cisco.ngfw.utils.Util;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Base for request/response handlers: builds a request, registers itself under the message id,
 * sends it and optionally blocks until setCommandResponse delivers the reply. Request and response
 * live in fields, so one instance serves one command at a time.
 */
public abstract class AbstractCdMessageHandler implements CdMessageHandler {
    private static Logger logger = Logger.getLogger(AbstractCdMessageHandler.class);
    
    private LinaCommunicatorInterface linaCommunicatorInterface = LinaCommunicatorImplSupportingInterfaceUpdates
                                                                                    .getInstance();
    private MessageType commandRequest = null;
    private MessageType commandResponse = null;
    
    /**
     * A flag to indicate whether the Communicator must wait for a command response
     */
    private boolean isWaitForCommandResponse = true;

    @Override
    public Map<String, Object> sendCommandAndGetResponse(Context context, Integer cmdTimeoutInSeconds)
                                                                  throws InterruptedException,
                                                                  MessageHandlerException,
                                                                  TimeoutException {
        // Validate context
        if (null == context) {
            throw new MessageHandlerException("Context cannot be null");
        }
        
        // The subclass may set a message id itself; one is assigned only when it left it null, and
        // it must exist before sendMsg registers the handler under it.
        commandRequest = formCommandRequestFromContext(context);
        // Assign a message id
        if (null == commandRequest.getMessageId()) {
            commandRequest.setMessageId(HelperUtils.getNextMessageId());
        }
        commandResponse = null;
        isWaitForCommandResponse = true;
        // Send message.
        sendMsg(commandRequest);

        try {
            // A null timeout means fire and forget: the flag tells setCommandResponse to
            // unregister the handler itself, since nobody will call waitAndGetResponse.
            if (null == cmdTimeoutInSeconds) {
                logger.info("Not waiting for message delivery for message id " + commandRequest.getMessageId());
                isWaitForCommandResponse = false;
                return null;
            } else {
                commandResponse = waitAndGetResponse(cmdTimeoutInSeconds);
            }
        } catch (InterruptedException e) {
            logger.error("Exception while getting response", e);
            throw e;
        }

        // Process response.
        return populateAndReturnResponseMap(context, commandResponse);
    }

    /**
     * Processes the response message and builds the response map.
     * 
     * @param context
     * @param response
     */
    protected abstract Map<String, Object> populateAndReturnResponseMap(Context context,
                                                                        MessageType response)
                                                                                        throws MessageHandlerException;

    /**
     * Forms the command request to Lina using the contents of context
     * 
     * @param context
     * @return
     * @throws MessageHandlerException
     */
    protected abstract MessageType formCommandRequestFromContext(Context context)
                                                                               throws MessageHandlerException;

    @Override
    public MessageType getCommandRequest() {
        return commandRequest;
    }

    @Override
    public void setLinaCommunicatorInterface(LinaCommunicatorInterface linaCommunicatorInterface) {
        this.linaCommunicatorInterface = linaCommunicatorInterface;
    }

    /**
     * Called when the reply arrives. When no caller is waiting, the handler is unregistered here;
     * otherwise the waiting thread is woken and unregisters after it resumes.
     */
    @Override
    public void setCommandResponse(MessageType commandResponse) {
        this.commandResponse = commandResponse;
        // The response is stored before notify, so the woken thread sees it; if it arrives before
        // the wait begins, the null check in waitAndGetResponse skips waiting.
        if (!isWaitForCommandResponse) {
            linaCommunicatorInterface.removeHandler(commandRequest.getMessageId());
        } else {
            synchronized (this) {
                notify();
            }
        }

    }

   
    /**
     * Waits for a response message to be set and returns it. A timeout of -1 waits
     * indefinitely; if no response arrives in time, a status 50 response is returned.
     * 
     * @return
     * @throws InterruptedException
     */
    private MessageType waitAndGetResponse(int timeout) throws InterruptedException {
        // Seconds to milliseconds, e.g. 30 gives 30000. The product is computed in int before
        // widening, so very large timeouts overflow.
        long timeoutMillis = timeout * 1000;
        synchronized (this) {
            // The wait is not in a loop, so a spurious wakeup or a timeout both fall through with
            // a possibly null response.
            if (null == commandResponse) {
                if (-1 == timeout) {
                    wait();
                } else {
                    wait(timeoutMillis);
                }
            }
        }
        // After coming here the response will either be null
        // or will always represent a valid response.
        if (null == commandResponse) {
            // A missing reply becomes a synthetic response with status 50 under the request's id,
            // which processClusterMessageDeliveryConfirmationResponse reports as an error.
            commandResponse = new MessageType();
            commandResponse.setMessageId(commandRequest.getMessageId());
            commandResponse.setContent("<status>50</status>");
        }

        // The handler is unregistered whether or not a reply came, so a late reply for this id
        // finds no handler.
        linaCommunicatorInterface.removeHandler(commandRequest.getMessageId());
        
        return commandResponse;
    }

    /**
     * Sends a command message to Lina.
     * 
     * @param message
     */
    private void sendMsg(MessageType message) {
        // Register with LinaCommunicator.
        linaCommunicatorInterface.registerHandler(message.getMessageId(), this);

        // Send message via LinaCommunicator.
        linaCommunicatorInterface.sendMsg(message);
    }

    
    /**
     * A routine used to add ClusteringMessage to message type.
     * 
     * @param haState
     * @param clusteringMessage
     * @param clusteringMessageType
     * @param to
     * @return MessageType
     */
    MessageType addClusterRequestToMessageType(HaState haState, ClusteringMessage clusteringMessage,
                                                  String clusteringMessageType, AddressType to) {
        AddressType from = new AddressType();
        from.setClientId(1);
        from.setNodeId(haState.getNodeId());

        MessageType regRequestMsgtype = new MessageType();
        regRequestMsgtype.setTo(to);
        regRequestMsgtype.setFrom(from);
        regRequestMsgtype.setName(clusteringMessageType);
        regRequestMsgtype.setMessageId(HelperUtils.getNextMessageId());
        String msgContent = null;
        if (clusteringMessage != null) {
            logger.trace(StringUtils.getPrintableClusteringMessage(clusteringMessage, "Sending ClusteringMessage "));

            // Convert ClusteringMessage to MessageType
            msgContent = JibxXMLUtility.marshallMessage(clusteringMessage);
            logger.trace("Serialized version of message being sent:" + msgContent);
            // The clustering root tags are stripped from the body;
            // processClusterMessageDeliveryConfirmationResponse adds them back before
            // unmarshalling replies.
            regRequestMsgtype.setContent(StringUtils.stripClusteringTags(msgContent));
        }
        logger.trace(StringUtils.getPrintableMessage(regRequestMsgtype, "Sending message to Lina:"));
        logger.trace("Serialized version of message being sent:" + msgContent);

        logger.debug(StringUtils.getPrintableMessage(regRequestMsgtype, "Clustering Message sent out of ConfigDispatcher:"));
        return regRequestMsgtype;
    }
    
    /**
     * Sets the deviceSoftwareVersion of clustering message from IMS build config.
     * 
     * @param clusteringMessage
     */
    void setDeviceVersion(ClusteringMessage clusteringMessage) {
        // A null version or an IOException while reading it both fall back to the same placeholder
        // text, so the message always carries some version.
        try {
            String deviceVersion = Util.getDeviceSoftwareVersion();
            if (deviceVersion != null) {
                clusteringMessage.setDeviceSoftwareVersion(deviceVersion);
            } else {
                clusteringMessage.setDeviceSoftwareVersion("deviceVersionUnAvailable");
            }
        } catch (IOException ex) {
            logger.error("Unable to load the IMS Config file to read the Device Software Version ", ex);
            clusteringMessage.setDeviceSoftwareVersion("deviceVersionUnAvailable");
        }
    }
    
    /**
     * Process ClusterMessageDeliveryConfirmation response message.
     * 
     * @param context
     * @param response
     * @return
     */
    Map<String, Object> processClusterMessageDeliveryConfirmationResponse(Context context,
                                                                          MessageType response) {
        Map<String, Object> responseMap = new HashMap<String, Object>();
        // Status 50 content, as produced by waitAndGetResponse on timeout, short-circuits to an
        // error entry without unmarshalling.
        if ("<status>50</status>".equalsIgnoreCase(response.getContent())) {
            String errorMsg = "<status>50</status>";
            responseMap.put("error", errorMsg);
            return responseMap;
        }

        // Read the ClusterMessageDeliveryConfirmation from ClusteringMessage
        // included in MessageType
        response.setContent(StringUtils.addClusteringTag(response.getContent()));
        ClusteringMessage responseMessage = (ClusteringMessage) JibxXMLUtility.unmarshallMessage(response.getContent(),
                                                                                                 ClusteringMessage.class);
        logger.debug(StringUtils.getPrintableClusteringMessage(responseMessage, "ClusterMessageDeliveryConfirmation receiveds: "));

        // Strip off the clusteringMessage tags from the response content
        response.setContent(StringUtils.stripClusteringTags(response.getContent()));
        // Statuses 1 to 50 inclusive are accepted; any other value becomes an error entry instead
        // of the status keys.
        if ((responseMessage.getStatus() <= 50) && (responseMessage.getStatus() >= 1)) {
            responseMap.put("ClusterMsgDeliveryConfirmationStatus",
                                             responseMessage.getStatus());
            responseMap.put("DC_INTER_NODE_MSG_ID",
                                              responseMessage.getInterNodeMsgId());
            // The reported node count is used as is during app sync, else reduced by one, e.g. 4
            // becomes 3.
            if (DeploymentHelper.isAppSyncInProgress()) {
                responseMap.put("Cluster Slave Node Count",
                                                  responseMessage.getNodeCount());
            } else {
                responseMap.put("Cluster Slave Node Count",
                                                  responseMessage.getNodeCount() - 1);
            }
            return responseMap;
        } else {
            String errorMsg = "Bounds for " + response.getName() + " weStatus:["
                              + responseMessage.getStatus() + "]";
            responseMap.put("error", errorMsg);
            return responseMap;
        }
    }

    /**
     * If the peerNodeId is 254, it is broadcast message, so we need to check if all the
     * slave nodes support these attributes. If any one of the nodes does not support both
     * these attributes, do not send these attributes as true.
     * If the peerNodeId is other then 254, it is unicast message, so we need to check
     * if the to be sent to node does support these attributes.
     * 
     * @param clusteringMessage
     * @param peerNodeId
     */
    protected void checkAndAddRestartOrAbortTag(int peerNodeId, ClusteringMessage clusteringMessage, boolean restartTag,
            boolean abortTag) {
        // Nothing to do unless at least one of the two flags is requested.
        if (!restartTag && !abortTag)
            return;

        // Broadcast message
        if (peerNodeId == 0xFE) {
            boolean allNodesSupport = false;

            List<NodeDetails> nodeDetailsList = NodeDetailsDBHandler.getInstance().fetchNodeDetails();
            ListIterator<NodeDetails> iterator = nodeDetailsList.listIterator();

            while (iterator.hasNext()) {
                // Set inside the loop so an empty node list leaves it false and no attribute is
                // set.
                allNodesSupport = true;

                String slaveSwVersion = iterator.next().getDeviceVersion();
                // A node with no recorded version counts as not supporting the attributes.
                if ((slaveSwVersion == null) || !(StringUtils.doesClusteringMsgSupportRestartOrAbortAttr(slaveSwVersion))) {
                    allNodesSupport = false;
                    break;
                }
            }

            if (allNodesSupport) {
                logger.debug("All slave nodes support restart/abort tag in clustering-msg");
                if (restartTag) {
                    clusteringMessage.setNgfwManagerRestarted(true);
                }
                if (abortTag) {
                    clusteringMessage.setAbortFlow(true);
                }
            }
        } else {
            NodeDetails peerNodeDetails = NodeDetailsDBHandler.getInstance().fetchNodeDetailsById(peerNodeId);
            // An unknown peer or one with no version gets neither attribute.
            if (peerNodeDetails != null) {
                String peerSwVersion = peerNodeDetails.getDeviceVersion();

                if ((peerSwVersion != null)
                        && (StringUtils.doesClusteringMsgSupportRestartOrAbortAttr(peerSwVersion) == true)) {
                    if (restartTag) {
                        clusteringMessage.setNgfwManagerRestarted(true);
                    }
                    if (abortTag) {
                        clusteringMessage.setAbortFlow(true);
                    }
                }
            }
        }

    }
    
}
