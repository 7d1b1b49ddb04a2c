/*
 * Emulates the management side that drives the config dispatcher in tests. init() builds a
 * CommunicationHandler aimed at the dispatcher's async and publish endpoints, and
 * registerHandlersForIncomingMessage() makes handle() receive its replies. Each send method sets
 * its "sent/request" flag and clears the matching "received/response" flag. handle() flips that
 * pair back when the matching reply arrives and stores what the reply carried: deploymentStatus,
 * reason or clusterNodeDetails. A test thread can therefore poll the volatile flags to wait for a
 * round trip. init() must run before any send or disconnect(), because ch is only created there
 * and is otherwise null.
 */
package com.cisco.ngfw.configdispatcher;

import com.cisco.ngfw.messageinterface.CommunicationHandler;
import com.cisco.ngfw.messageinterface.MsgHandler;
import com.cisco.ngfw.messagelayer.MsgLayer;
import com.cisco.ngfw.messages.AddressType;
import com.cisco.ngfw.messages.CDMessage;
import com.cisco.ngfw.messages.CDMessageContainer;
import com.cisco.ngfw.messages.ClusterNodeDetails;
import com.cisco.ngfw.messages.DeploymentStatus;
import com.cisco.ngfw.messages.JibxXMLUtility;
import com.cisco.ngfw.messages.MessageType;
import com.cisco.ngfw.messages.NodeStatus;
import com.cisco.ngfw.messages.StartDeployment;
import com.fasterxml.jackson.core.JsonParseException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Emulator to test the Config Dispatcher (CD)
 */
public class CcmEmulator implements MsgHandler{
    
    private final static Logger logger = Logger.getLogger(CcmEmulator.class);
    
    public static final String CD_SERVER_ENDPOINT = "inproc://tmp/cd-async";
    public static final String START_DEPLOYMENT = "StartDeployment";
    public static final String DEPLOYMENT_STATUS = "DeploymentStatus";
    /**
     * Content of the LinaShowCommand request: one cli entry with id 0 asking for the running
     * configuration, with merge as the config action and errors set to continue.
     */
    public static final String REQ_XML_FOR_SHOW_CHECKSUM = "<?xml version=\"1.0\" encoding=\"UTF-8\"?> \n" + "<show-data config-action=\"merge\" errors=\"continue\" > \n" + "<cli id=\"0\">  show running-config </cli> \n" + "</show-data>";

    /**
     * Holds the event reason from the last NodeStatus reply; a reply whose reason is the text
     * "null" leaves the earlier value in place.
     */
    private String reason;
    private CommunicationHandler ch;
    /**
     * The flags come in sent/received pairs: a send sets the first and clears the second, and the
     * matching reply does the reverse. They are volatile so that a thread polling them sees values
     * written on another thread.
     */
    private volatile boolean sentLinaShowCommand = false;
    private volatile boolean rcvdLinaShowResponse = false;

    private volatile boolean sentStartDeploymentCommand;
    private volatile boolean rcvdDeploymentStatusMessage = false;
    public volatile boolean sendNodeStatusRequestToCD;
    public volatile boolean rcvdNodeStatusResponseFromCD;
    /**
     * UNKNOWN from construction until a DeploymentStatus reply arrives. sendStartDeploymentMessage
     * resets it to UNKNOWN, but sendTestStartDeploymentMessage does not.
     */
    private DeploymentStatus.Status deploymentStatus;

    public volatile boolean sendCDMessageRequestToCD;
    public volatile boolean rcvdCDMessageResponseFromCD;
    /**
     * Set only from a Cluster-Node-Details-Response. If that reply's JSON fails to parse, the
     * earlier value is kept.
     */
    private ClusterNodeDetails clusterNodeDetails;
    

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public boolean isSentStartDeploymentCommand() {
        return sentStartDeploymentCommand;
    }

    public  void setSentStartDeploymentCommand(boolean sentStartDeploymentCommand) {
        this.sentStartDeploymentCommand = sentStartDeploymentCommand;
    }

    public boolean isRcvdDeploymentStatusMessage() {
        return rcvdDeploymentStatusMessage;
    }

    public void setRcvdDeploymentStatusMessage(boolean rcvdDeploymentStatusMessage) {
        this.rcvdDeploymentStatusMessage = rcvdDeploymentStatusMessage;
    }

    public void setRcvdNodeStatusResponseFromCD(boolean rcvdNodeStatusResponseFromCD) {
        this.rcvdNodeStatusResponseFromCD = rcvdNodeStatusResponseFromCD;
    }

    public boolean isRcvdNodeStatusResponseFromCD() {
        return rcvdNodeStatusResponseFromCD;
    }

    public void setSendNodeStatusRequestToCD(boolean sendNodeStatusRequestToCD) {
        this.sendNodeStatusRequestToCD = sendNodeStatusRequestToCD;
    }

    public boolean isSendNodeStatusRequestToCD() {
        return sendNodeStatusRequestToCD;
    }

    public void setRcvdCDMessageResponseFromCD(boolean rcvdCDMessageResponseFromCD) {
        this.rcvdCDMessageResponseFromCD = rcvdCDMessageResponseFromCD;
    }

    public boolean isRcvdCDMessageResponseFromCD() {
        return rcvdCDMessageResponseFromCD;
    }

    public void setSendCDMessageRequestToCD(boolean sendCDMessageRequestToCD) {
        this.sendCDMessageRequestToCD = sendCDMessageRequestToCD;
    }

    public boolean isSendCDMessageRequestToCD() {
        return sendCDMessageRequestToCD;
    }

    public ClusterNodeDetails getClusterNodeDetails() {
        return clusterNodeDetails;
    }

    public void setClusterNodeDetails(ClusterNodeDetails clusterNodeDetails) {
        this.clusterNodeDetails = clusterNodeDetails;
    }

    public boolean isSentLinaShowCommand() {
        return sentLinaShowCommand;
    }

    public void setSentLinaShowCommand(boolean sendLinaShowCommand) {
        this.sentLinaShowCommand = sendLinaShowCommand;
    }

    public boolean isRcvdLinaShowResponse() {
        return rcvdLinaShowResponse;
    }

    /**
     * Writes rcvdLinaShowResponse, the same flag that handle() sets on a LinaShowResponse.
     */
    public void setRcvdLinaShowCommand(boolean rcvdLinaShowCommand) {
        this.rcvdLinaShowResponse = rcvdLinaShowCommand;
    }

    /**
     * Starts with no deployment sent and the status UNKNOWN, so a status read before any reply is
     * never null.
     */
    public CcmEmulator(){
        sentStartDeploymentCommand = false;
        setDeploymentStatus(DeploymentStatus.Status.UNKNOWN);
    }
    
    /**
     * Routes outgoing messages by name: every request goes to the dispatcher's async server
     * endpoint, and the initialization status message goes to its publish endpoint.
     */
    public void init() {

        EndPointMapper epMapper = EndPointMapper.getEndPointMapper();
        
        final Map<MsgLayer.CHANNEL_PROPERTY, String> peer = new HashMap<MsgLayer.CHANNEL_PROPERTY, String>();
        final Map<MsgLayer.CHANNEL_PROPERTY, String> own = new HashMap<MsgLayer.CHANNEL_PROPERTY, String>();
        
        peer.put(MsgLayer.CHANNEL_PROPERTY.ASYNC_DEALER_CLIENT_ENDPOINT, epMapper.getCdAsyncMsgServerEndpoint());
        peer.put(MsgLayer.CHANNEL_PROPERTY.PUB_SUB_PUBLISHER_ENDPOINT, epMapper.getCdPublishServerEndpoint());

        // The own-side map is passed empty; only the peer endpoints are given.
        ch = new CommunicationHandler(peer, own);
        
        final HashMap<String, String> msgChannelMap = new HashMap<String, String>();

        msgChannelMap.put(START_DEPLOYMENT, epMapper.getCdAsyncMsgServerEndpoint());
        msgChannelMap.put("LinaShowCommand", epMapper.getCdAsyncMsgServerEndpoint());
        msgChannelMap.put("Node-Status-Request", epMapper.getCdAsyncMsgServerEndpoint());
        msgChannelMap.put("CD-Message-Request", epMapper.getCdAsyncMsgServerEndpoint());
        msgChannelMap.put("CD_INITIALIZATION_STATUS_MESSAGE", epMapper.getCdPublishServerEndpoint());

        ch.setMsgChannelMap(msgChannelMap);

        // connect() runs only after the routing map is in place on the handler.
        ch.connect();
    }

    public void disconnect() {
        ch.disconnect();    
    }

    /**
     * Registers this object for five message names. handle() has cases for four of them, so a
     * CD_INITIALIZATION_STATUS_MESSAGE reaches its default branch, is logged as unknown, and
     * returns true.
     */
    public void registerHandlersForIncomingMessage(){

        ch.registerHandler(DeploymentStatus.class.getSimpleName(), this);
        ch.registerHandler("LinaShowResponse", this);
        ch.registerHandler("NodeStatus", this);
        ch.registerHandler("CD-Message-Response", this);
        ch.registerHandler("CD_INITIALIZATION_STATUS_MESSAGE", this);
        
        logger.info("Registered handler for incoming message for CCM");
    }

    /**
     * Sends the show-running-config request with a fixed message id, from client id 3 to client id
     * 0. The sent/received flags are updated only after sendMsg returns.
     */
    public void sendLinaShowCmd(){
        MessageType linaShowCmd = new MessageType();
        linaShowCmd.setName("LinaShowCommand");
        linaShowCmd.setMessageId("test-msg");
        linaShowCmd.setContent(REQ_XML_FOR_SHOW_CHECKSUM);

        AddressType from = new AddressType();
        from.setClientId(3);
        AddressType to = new AddressType();
        to.setClientId(0);
        linaShowCmd.setFrom(from);
        linaShowCmd.setTo(to);

        ch.sendMsg(linaShowCmd);
        sentLinaShowCommand = true;
        rcvdLinaShowResponse = false;        
    }

    /**
     * Resets the status to UNKNOWN before sending, so a status left over from an earlier
     * deployment is not read as this one's result. The payload is the fixed StartDeployment from
     * getStartDeployment(), serialized with toJson().
     */
    public void sendStartDeploymentMessage(){
        setDeploymentStatus(DeploymentStatus.Status.UNKNOWN);
        final StartDeployment startDeploymentMessage = getStartDeployment();
        final MessageType messageType = new MessageType();
        messageType.setName(START_DEPLOYMENT);
        messageType.setContent(startDeploymentMessage.toJson());

        ch.sendMsg(messageType);
        sentStartDeploymentCommand = true;
        rcvdDeploymentStatusMessage = false;
    }

    /**
     * Builds the fixed deployment request: deployment path, database file name and transaction id
     * 12345.
     */
    public static StartDeployment getStartDeployment(){
        final StartDeployment startDeploymentMessage = new StartDeployment();
        startDeploymentMessage.setDeploymentPath("/var/cisco/deploy/db/12345");
        startDeploymentMessage.setDeploymentDatabase("policy_deployment.db");
        startDeploymentMessage.setTransactionId(12345L);
        return startDeploymentMessage;
    }


    /**
     * Same as sendStartDeploymentMessage but with a caller-chosen path and database, still using
     * transaction id 12345. deploymentStatus is not reset here, so it keeps the last reply's value
     * until a new DeploymentStatus arrives.
     */
    public void sendTestStartDeploymentMessage(String path, String dbname){
        final StartDeployment startDeploymentMessage = new StartDeployment();
        startDeploymentMessage.setDeploymentPath(path);
        startDeploymentMessage.setDeploymentDatabase(dbname);
        startDeploymentMessage.setTransactionId(12345L);
        MessageType messageType = new MessageType();
        messageType.setName(START_DEPLOYMENT);
        messageType.setContent(startDeploymentMessage.toJson());

        ch.sendMsg(messageType);

        sentStartDeploymentCommand = true;
        rcvdDeploymentStatusMessage = false;
    }
    
    /**
     * Wraps one Cluster-Node-Details-Request CDMessage in a CDMessageContainer, marshals the
     * container to XML with JibxXMLUtility, and sends it as a CD-Message-Request. The single
     * timestamp taken at the start is shared by the message, the container and the envelope.
     */
    public void sendCDMessageRequestForClusterNodeDetails(String content)
    {
        long timestamp = System.currentTimeMillis();
        
        CDMessage cdMessage = new CDMessage();
        
        // Null content is sent as an empty string. The default-constructed CDMessage above is
        // replaced on both branches.
        if(content != null) {
            
            cdMessage = new CDMessage("Cluster-Node-Details-Request",
                "Test-ClusterNodeDetails-Message-Id", CDMessage.ContentTypeValue.JSON,
                content, timestamp);
                
        } else {

            cdMessage = new CDMessage("Cluster-Node-Details-Request",
                "Test-ClusterNodeDetails-Message-Id", CDMessage.ContentTypeValue.JSON,
                "", timestamp);                
        }
        
        List<CDMessage> cdMessagesList = new ArrayList<CDMessage>();
        cdMessagesList.add(cdMessage);
        
        CDMessageContainer cdmContainer = new CDMessageContainer(cdMessagesList,
            timestamp);
        
        MessageType cdMessageRequest = new MessageType();
        cdMessageRequest.setName("CD-Message-Request");
        cdMessageRequest.setMessageId("Test-CD-Message-Id");
        cdMessageRequest.setTimestamp(timestamp);
        cdMessageRequest.setContent(JibxXMLUtility
            .marshallMessage(cdmContainer));
        
        //sendMessage
        this.getCommunicationHandler().sendMsg(cdMessageRequest);
        
        setSendCDMessageRequestToCD(true);
        setRcvdCDMessageResponseFromCD(false);
    }


    /**
     * Unmarshals the reply's XML back into a CDMessageContainer and looks only at entries named
     * Cluster-Node-Details-Response; entries with any other name are skipped. If several such
     * entries are present, the last one that parses wins.
     */
    public void processCDMessageResponse(MessageType messageResponse)
    {
        CDMessageContainer cdmContainer = (CDMessageContainer) JibxXMLUtility
            .unmarshallMessage(messageResponse.getContent(),
                CDMessageContainer.class);
        
        for (CDMessage cdMessage : cdmContainer.getCdMessageList()) {

            String messageName = cdMessage.getName();
            switch (messageName) {

                case "Cluster-Node-Details-Response":
                    try {
                        clusterNodeDetails = ClusterNodeDetails
                            .fromJson(cdMessage.getContent());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    }
    
    public CommunicationHandler getCommunicationHandler()
    {
        return this.ch;
    }

    /**
     * Logs the content, then dispatches on the message name. It returns false only when parsing
     * throws JsonParseException or IOException, and true for every other case, including unknown
     * names. On a parse failure the flags are left untouched, so a test still sees the request as
     * outstanding.
     */
    @Override
    public boolean handle(MessageType message) {

        boolean returnStatus = true;
        StringBuilder sb = new StringBuilder();
        sb.append("MessageContent = "+message.getContent());
        logger.info("Response received by CCMEmulator =======\n" + sb.toString());
        logger.info("==========CCMEmulator Response end=======");

        try {
            switch (message.getName()){

                case "LinaShowResponse":
                    logger.info("Message received "+message.getName());
                    sentLinaShowCommand = false;
                    rcvdLinaShowResponse = true;
                    break;

                // DEPLOYMENT_STATUS equals DeploymentStatus.class.getSimpleName(), the name
                // registered for this reply. The status is stored before the flags change, so a
                // poller that sees rcvdDeploymentStatusMessage set also sees the new status.
                case DEPLOYMENT_STATUS:
                    final DeploymentStatus depStatus = DeploymentStatus.fromJson(message.getContent());
                    setDeploymentStatus(depStatus.getStatus());
                    sentStartDeploymentCommand = false;
                    rcvdDeploymentStatusMessage = true;
                    break;

                case "NodeStatus":
                {
                    logger.info("Message received"+message.getName());
                    logger.info("Message content = "+message.getContent());
                    NodeStatus nodeStatus = NodeStatus.fromJson(message.getContent());
                    // Compares against the literal text "null". If getEventReason() returns a Java
                    // null, the check passes and reason becomes null.
                    if(!"null".equals(nodeStatus.getEventReason())) {
                        setReason(nodeStatus.getEventReason());
                    }
                    
                    setSendNodeStatusRequestToCD(false);
                    setRcvdNodeStatusResponseFromCD(true);
                }
                    break;
                    
                case "CD-Message-Response":
                    logger.info("Message received = " + message.getName());
                    logger.info("Message content = " + message.getContent());
                    // The reply is parsed before the flags flip, so once
                    // rcvdCDMessageResponseFromCD reads true, clusterNodeDetails already holds the
                    // parsed details.
                    processCDMessageResponse(message);
                    setSendCDMessageRequestToCD(false);
                    setRcvdCDMessageResponseFromCD(true);
                    break;

                default:
                    logger.error("Unknown message received "+message.getName());
                    break;
            }
        }catch(JsonParseException j){
            logger.error(" ==================Got JsonParseException ", j);
            returnStatus = false;
        }
        catch (IOException e) {
            logger.error(" ====================Got IOException ",  e);
            returnStatus = false;
        } 
        return returnStatus;
    }

    public DeploymentStatus.Status getDeploymentStatus() {
        return deploymentStatus;
    }

    public void setDeploymentStatus(DeploymentStatus.Status deploymentStatus) {
        this.deploymentStatus = deploymentStatus;
    }
}
