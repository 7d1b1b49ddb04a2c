package com.cisco.ngfw.configdispatcher.communicators;

import com.cisco.ngfw.AppLauncher;
import com.cisco.ngfw.cd.events.FTDEventProcessor;
import com.cisco.ngfw.cd.messagehandlers.CdMessageHandler;
import com.cisco.ngfw.cd.messagehandlers.ClusterNodeDetailsRequestHandler;
import com.cisco.ngfw.configdispatcher.NodeCertEventProcessor;
import com.cisco.ngfw.configdispatcher.data.CDHeartBeatInfo;
import com.cisco.ngfw.configdispatcher.enums.EnumeratedDeploymentModes;
import com.cisco.ngfw.configdispatcher.enums.EnumeratedStates;
import com.cisco.ngfw.configdispatcher.enums.EnumeratedTrigger;
import com.cisco.ngfw.configdispatcher.enums.HaNodeState;
import com.cisco.ngfw.configdispatcher.interfaces.LinaCommunicatorInterface;
import com.cisco.ngfw.configdispatcher.states.ClusteringDeploymentGlobalVars;
import com.cisco.ngfw.configdispatcher.states.DeploymentInfo;
import com.cisco.ngfw.configdispatcher.store.CdState;
import com.cisco.ngfw.configdispatcher.store.StateStore;
import com.cisco.ngfw.configdispatcher.triggers.ResponseTrigger;
import com.cisco.ngfw.configdispatcher.utils.StringUtils;
import com.cisco.ngfw.external.ConfigureManagerUtility;
import com.cisco.ngfw.messageinterface.MsgHandler;
import com.cisco.ngfw.messages.AddressType;
import com.cisco.ngfw.messages.ClusterAppConfApplyStatus;
import com.cisco.ngfw.messages.ClusteringMessage;
import com.cisco.ngfw.messages.ConfigureManagerInfo;
import com.cisco.ngfw.messages.DeploymentStatus;
import com.cisco.ngfw.messages.HealthFault;
import com.cisco.ngfw.messages.HealthFaultList;
import com.cisco.ngfw.messages.JibxXMLUtility;
import com.cisco.ngfw.messages.MessageType;
import com.cisco.ngfw.messages.ShowDataType;
import com.fasterxml.jackson.core.JsonParseException;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingDeque;

import org.apache.log4j.Logger;

/**
 * This class routes messages from LINA and from other CDs. Cluster events go to FTDEventProcessor,
 * show and config responses are matched against the requests sent, and node state events are
 * queued on linaEventQ.
 */
public abstract class LinaCommunicatorImpl extends AbstractCommunicatorImpl implements LinaCommunicatorInterface,MsgHandler {

    private BlockingDeque<ClusteringMessage>  linaEventQ = null;

    private final Object appSyncLockObject = new Object();

    /**
     * These three commands are sent together in one show message by prepareDeploymentMsg.
     */
    public static final String[] DEPLOYMENT_COMMANDS = {"show failover", "show cluster info", "show checksum" };

    /**
     * Value of NodeId to be filled in outgoing Message. 
     */
    private int toNodeId = DEFAULT_NODE_ID_VALUE;

    /**
     * Holds the messageId of the last configure manager info request
     */
    private String configureManagerInfoRequestMessageId;


    /* Maintains Map of all incoming and outgoing messages */
    private RequestResponseMessageMap requestResponseMessageMap =
            new RequestResponseMessageMap();
    private static Logger logger = Logger.getLogger(LinaCommunicatorImpl.class);
    /**
     * Keyed by messageId. A registered handler takes precedence over the switch in processMessage.
     */
    private Map<String, CdMessageHandler> responseHelperMap = new HashMap<>();

    public boolean processMessage(MessageType msg) {

        /* <getTo().getClientId().intValue()==3 Indicates this response msg is targeted to UM and not to CD */
        if ((msg.getTo() != null && msg.getTo().getClientId().intValue() == 3) || !responseHelperMap.containsKey(msg.getMessageId())) {

            switch (msg.getName()) {
            case "CONFIG_XML_RESPONSE":

                // A config response with no recorded request is dropped. The cleanup after the
                // switch still runs for it.
                if (!requestResponseMessageMap.hasRequestMessage(msg)) {
                    logger.error("Dropping Unknown config command resp with msg ID " +
                                                msg.getMessageId());
                    break;
                }

                ResponseTrigger trigger = null;

                trigger = convertXmlToTrigger(msg);
                if (null != trigger) {
                    // Expulsion responses are consumed here and never reach the deque, so no state
                    // transition is driven by them.
                    if (trigger.getTrigger().getTriggerName() == EnumeratedTrigger.CLUSTER_NODE_EXPULSION_RESPONSE) {
                        logger.trace("Not Inserting any trigger for Cluster Node Expulsion Response");
                    } else {
                        putIntoDeque(trigger);
                    }
                }
                break;

            case "SHOW_XML_RESPONSE":
                /*
                 * Look at the 'to' of the message.
                 * If 'to' is UM then send response directly from here to msgRouter, else dispatch. 
                 */
                AddressType toAddress;
                // Only show responses addressed to client 3 bypass CD processing. A missing 'to'
                // or any other client id falls through to CD handling.
                if ((toAddress = msg.getTo()) != null) {
                    int toClientId = -1;
                    if ((toClientId = toAddress.getClientId().intValue()) == 3) {
                        logger.debug("Received Show command with UM client ID " +
                                                  toClientId);
                        if (getMsgRouter() != null) {
                            return getMsgRouter().handle(msg);
                        }

                        logger.error("MsgRouter is null. Dropping Show command resp targeted to UM client ID " +
                                     toClientId);
                        // Returns true even though the response was dropped, so the caller treats
                        // it as handled. Returning here also skips the request map cleanup.
                        return true;
                    }
                }

                logger.debug("Received Show command reply from LINA. Treating recipient as CD");


                if (!requestResponseMessageMap.hasRequestMessage(msg)) {
                    logger.error("Dropping Unknown Show command resp with msg ID " +
                                 msg.getMessageId());
                    break;
                }

                /* Get the request Corresponding to response */
                String marshalledShowRequest =
                    requestResponseMessageMap.getRequestMessage(msg).getContent();
                // The original request is unmarshalled again so that each command sent can be
                // paired with its output in the response.
                ShowDataType showRequest =
                    (ShowDataType) JibxXMLUtility.unmarshallMessage(marshalledShowRequest,
                                                                    ShowDataType.class);
                ShowDataType showResponse =
                    (ShowDataType) JibxXMLUtility.unmarshallMessage(msg.getContent(),
                                                                    ShowDataType.class);

                if (showRequest != null && showResponse != null) {
                    HashMap<String, String> errorDict =
                        new HashMap<String, String>();
                    Map<String, String> reqRespPairs =
                        getCliRequestResponsePair(showRequest, showResponse,
                                                  errorDict);
                    // interpretResponse is called once for each command/output pair, in the map's
                    // iteration order.
                    for (Map.Entry<String, String> i : reqRespPairs.entrySet()) {
                        interpretResponse(i.getKey(), i.getValue());
                    }

                } else {
                    logger.error("LINA Show response: Null object unmarshalling received show response. " +
                                 msg.getContent());
                }
                break;

            case "Cluster-Register-Response":
            case "Cluster-Hold-Response":
            case "Cluster-Msg-Delivery-Confirmation":
            case "Cluster-Release-Response":
            case "Cluster-File-Copy-Response":
            case "Cluster-App-UnArchive-Response":
            case "Cluster-App-Conf-Apply-Response":
            case "Cluster-App-Conf-Finalize-Response":
            case "Cluster-App-Conf-Rollback-Response":
            case "Cluster-App-Conf-Apply-Request":
            case "Cluster-App-Conf-Finalize-Request":
            case "Cluster-App-Conf-Rollback-Request":
            case "Start-Config-Sequence":
            case "End-Config-Sequence":
            case "Cluster-App-Sync-Timeout":
            case "Cluster-Hold-Request-Abort":
            case "Cluster-Hold-Request-Timeout":
            case "Cluster-Ssp-Deploy-Request":
            case "Cluster-Ssp-Rollback-Request":
            case "Cluster-Ssp-Deploy-Response":
            case "Cluster-Ssp-Rollback-Response":
            case "Cluster-App-Conf-Apply-Status":
            case "Cluster-App-Sync-Done-Response":
            case "Cluster-Node-State-Event":
            case "Cluster-Register-Heartbeat":
                FTDEventProcessor.getInstance().processEvent(msg);
                break;
            case "Cluster-Node-Info-Request":
                ClusterNodeDetailsRequestHandler.getInstance().queueMessage(msg);
                break;
            case "Cluster-Node-Info-Response":
                logger.info("Received ClusterNofeInfoResponse message from other CD : " +
                                          msg.getFrom().getNodeId());
                if (getMsgRouter() != null) {
                    return getMsgRouter().handle(msg);
                }
                logger.debug("MsgRouter is null. Dropping ClusteringMessageTypes.CLUSTER_NODE_INFO_RESPONSE from NodeId  : " +
                                           msg.getFrom().getNodeId());
                break;
            case "Configure-Manager-Info-Request":
                logger.info("Received ConfigureManagerInfoRequest message from other CD : " +
                                          msg.getFrom().getNodeId());
                // The sender's node id and messageId are kept in fields so the response goes back
                // to that node under the same id. A later request overwrites both.
                toNodeId = msg.getFrom().getNodeId();
                configureManagerInfoRequestMessageId = msg.getMessageId();
                processConfigureManagerInfoRequest(msg);
                break;
            case "Configure-Manager-Info-Response":
                logger.info("Received ConfigureManagerInfoResponse message from other CD : " +
                                          msg.getFrom().getNodeId());
                if (getMsgRouter() != null) {
                    return getMsgRouter().handle(msg);
                }
                logger.debug("MsgRouter is null. Dropping ClusteringMessageTypes.CONFIGURE_MANAGER_INFO_RESPONSE from NodeId  : " +
                                           msg.getFrom().getNodeId());
                break;
            case "Node-Cert-Event":
                // Node cert events are handled only in off-box mode. Otherwise they are ignored,
                // but they still reach the cleanup.
                if (AppLauncher.isOffBox) {
                    logger.info("Received NodeCertEvent message from LINA");
                   NodeCertEventProcessor.handleNodeCertEvent(msg);
                }
                break;
            default:
                logger.error("Unknown message received [" + msg.getName() +
                                           ']');
                break;
            }


            /* Always remove the msg from the request map if it is flagged as response 
             * message from LINA */
            requestResponseMessageMap.removeRequestMsgFromMapIfFromLina(msg);
        } /* Else block hands the response to the handler registered for its messageId */
        
        else {
            // This branch is reached only when a handler exists for this messageId and the message
            // is not for client 3. The request map entry is not removed on this path.
            CdMessageHandler cdMessageHandler = responseHelperMap.get(msg.getMessageId());
            cdMessageHandler.setCommandResponse(msg);

        }
        return true;
    }

    /**
     * Handles a cluster app config apply status message from a standby/slave node
     * and reports it as an in-progress deployment phase.
     *
     * @param msg
     */
    private void handleClusterAppConfigApplyStatusMsg (MessageType msg) {
        logger.info("Received Cluster App Config Apply Status Message : " + msg.getName() + " from : " +
                      msg.getFrom().getNodeId());
        try {
            DeploymentInfo deploymentInfo = DeploymentInfo.getDeploymentInfo();

            ClusterAppConfApplyStatus clusterAppConfigApplyStatus = ClusterAppConfApplyStatus.fromJson(msg.getContent());
            logger.info("Got the Cluster App Config Apply Status from the Standby/Slave Node " +
                              clusterAppConfigApplyStatus.getNodeId() + "_" + clusterAppConfigApplyStatus.getAppConfApplyStatus());
            
            // Only an HA active or cluster master node reports these statuses. Outside HA setup
            // the status goes to the CCM communicator. During HA setup it goes to processTimeouts
            // instead. All other modes only log. The phase is "<nodeId>_<applyStatus>", for
            // example node 2 gives "2_" followed by its status.
            if (!(deploymentInfo.isHaSetupInProgress()) && (deploymentInfo.getDeploymentMode() == EnumeratedDeploymentModes.HA_ACTIVE ||
                    deploymentInfo.getDeploymentMode() == EnumeratedDeploymentModes.CLUSTER_MASTER)) {
                DeploymentStatus newStatus = new DeploymentStatus();
                newStatus.setTransactionId(ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars().getStartDeployment().getTransactionId());
                newStatus.setTimestamp(new Date().getTime());
                newStatus.setStatus(DeploymentStatus.Status.INPROGRESS);
                newStatus.setPhase(clusterAppConfigApplyStatus.getNodeId() + "_" +
                              clusterAppConfigApplyStatus.getAppConfApplyStatus());
                getMsgRouter().getCcmCommunicator().sendDeploymentStatus(newStatus);
            }

            else if (deploymentInfo.isHaSetupInProgress() && (deploymentInfo.getDeploymentMode() == EnumeratedDeploymentModes.HA_ACTIVE ||
                    deploymentInfo.getDeploymentMode() == EnumeratedDeploymentModes.CLUSTER_MASTER)) {
                DeploymentStatus newStatus = new DeploymentStatus();
                newStatus.setTransactionId(ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars().getStartDeployment().getTransactionId());
                newStatus.setTimestamp(new Date().getTime());
                newStatus.setStatus(DeploymentStatus.Status.INPROGRESS);
                newStatus.setPhase(clusterAppConfigApplyStatus.getNodeId() + "_" +
                              clusterAppConfigApplyStatus.getAppConfApplyStatus());
                getMsgRouter().processTimeouts(newStatus);
            }
            else {
                logger.info("Not Sending the Node Status from Standby to FMC for now. FMC Changes Pending");
            }
        } catch (JsonParseException e) {
            logger.error("Json Parsing Error in ClusterAppConfApplyStatus Message ");
        } catch (IOException e) {
            logger.error("IO Error in Parsing the Json ClusterAppConfApplyStatus ");
        }
    }

    /**
     * Send Response message to other CD using message layer.
     *
     * @param message
     * @return True if successful
     */
    @Override
    public boolean sendResponseMessageToOtherCD(MessageType message) {
        logger.info("Before sending Response to Other CD");
        logger.info("Name : " + message.getName());
        logger.info("ToNodeId : " + message.getTo().getNodeId());
        logger.info("Content : " + message.getContent());
        // An empty id is replaced by the next value from the request map counter. A non-empty id
        // is kept, so a response carries the id of the request it answers.
        if (message.getMessageId().isEmpty()) {
            message.setMessageId(String.valueOf(requestResponseMessageMap.incrementNextMessageId()));
        }


        return getMessageLayerCommunicationHandler().sendMsg(message);
    }

    public void processConfigureManagerInfoRequest(MessageType message) {
        logger.info("Processing ConfigureManagerInfoRequest");
        ConfigureManagerInfo configureManagerInfo = null;

        try {
             logger.debug("LinaCommunicatorImpl : Received ConfigureManagerInfo is : " + message.getContent());
             configureManagerInfo = ConfigureManagerInfo.fromJson(message.getContent());
             if (configureManagerInfo != null) {
                 // The JSON sent back is the value returned by addOrDeleteManager, not the parsed
                 // input. If any step throws, the exception is only logged and no response is
                 // sent.
                 configureManagerInfo = ConfigureManagerUtility.addOrDeleteManager(configureManagerInfo);
                 logger.debug("LinaCommunicatorImpl : configureManagerInfo is : " + configureManagerInfo.toString());
                 MessageType configureManagerInfoResponseMessage = createClusterResponseMessage("Configure-Manager-Info-Response",
                                                                                                configureManagerInfoRequestMessageId, configureManagerInfo
                     .toJson());
                 sendResponseMessageToOtherCD(configureManagerInfoResponseMessage);
             }
        } catch (Exception ex) {
            logger.error("LinaCommunicatorImpl : Exception : " + ex.getMessage());
        }
    }

    private void handleCdRegistrationHeartbeat(MessageType msg){
        DeploymentInfo deploymentInfo = DeploymentInfo.getDeploymentInfo();
        
        try {
            // The raw content lacks the clustering wrapper and is wrapped before unmarshalling.
            // The same receive time is stamped on the message and on the heartbeat record.
            ClusteringMessage clusteringMessage = (ClusteringMessage) JibxXMLUtility.unmarshallMessage(StringUtils.addClusteringTag(msg.getContent()), ClusteringMessage.class);
            long currentTimeMillis = System.currentTimeMillis();
            clusteringMessage.setMessageReceivedTimestampOnCD(currentTimeMillis);
            CDHeartBeatInfo cdHeartbeatInfo = new CDHeartBeatInfo(msg.getFrom().getNodeId(),clusteringMessage.getDeviceSoftwareVersion(),currentTimeMillis);
            deploymentInfo.setClusteringMapCdHeartbeat(msg.getFrom().getNodeId(), cdHeartbeatInfo);

            CdState cdState=StateStore.getStateStoreInstance().loadCdState();
            //forcing a heart beat from slave node to master node

            if(deploymentInfo.getDeploymentMode() == EnumeratedDeploymentModes.HA_STANDBY && cdState.getCdstate() == EnumeratedStates.STANDBY_INIT_STATE  ||
                deploymentInfo.getDeploymentMode() == EnumeratedDeploymentModes.CLUSTER_SLAVE && cdState.getCdstate() == EnumeratedStates.CLUSTER_SLAVE_INIT_STATE){
                logger.info("Sending forced heart beat signal from slave to master");

                sendClusterRegistrationHeartbeat();
            }
            logger.info("CLUSTER_REGISTER_HEARTBEAT received from CD on node: "+msg.getFrom().getNodeId()
                        +"  with deviceVersion: "+clusteringMessage.getDeviceSoftwareVersion()
                        +", with MessageReceivedTimestampOnCD: "+currentTimeMillis
                        );
            }
        catch(Exception e){
            logger.error("CLUSTER_REGISTER_HEARTBEAT received from CD on node: "+msg.getFrom().getNodeId()
                        +" . Exception while parsing device software version"
                        , e);

            // On any failure the entry for that node is set to null, so a heartbeat from an
            // earlier message is not kept for it.
            deploymentInfo.setClusteringMapCdHeartbeat(msg.getFrom().getNodeId(), null);
            }
    }

    /**
     * Builds the show message for the deployment commands.
     */
    public MessageType prepareDeploymentMsg() {
        return createShowMessage(DEPLOYMENT_COMMANDS);
    }

    
     public void handleClusterNodeStateEvent(MessageType message){
        logger.info(StringUtils.getPrintableMessage(message, " HA Node state event received from Lina"));
        //handle content removing the HealthFaultList
        String messageContent=message.getContent();
        String reason = "";
        String startDelimiter="<healthFaultList>";
        String endDelimiter="</healthFaultList>";
        int len=endDelimiter.length();
        // The fault list is cut out of the content before the rest is unmarshalled as a
        // ClusteringMessage. Only the first start and first end tags are used. For example,
        // "<a/><healthFaultList>F</healthFaultList><b/>" leaves content "<a/><b/>", and faultList
        // holds the tagged part including both tags.
        int startPosition=messageContent.indexOf(startDelimiter);
        int endPosition=messageContent.indexOf(endDelimiter);
        if(startPosition !=-1 && endPosition != -1){
            String faultList=messageContent.substring(startPosition,endPosition+len);
            String temp1=messageContent.substring(0,startPosition);
            String temp2=messageContent.substring(endPosition+len,messageContent.length());
            String content=temp1.concat(temp2);

            message.setContent(content);

            logger.debug("content: "+   content);
            logger.debug("faultList: "+ faultList);

            HealthFaultList healthFaultList=(HealthFaultList)JibxXMLUtility.unmarshallMessage(faultList,HealthFaultList.class);
            int size=healthFaultList.getHealthFaults().size();
            // Faults are joined as "code:description" separated by ';'. For example, two faults
            // give "C1:D1;C2:D2". A list with no faults gives "".
            for(int i=0;i<size;i++){
                if(i>0) reason+=";";
                reason+=((HealthFault)healthFaultList.getHealthFaults().get(i)).getCode()+":"+((HealthFault)healthFaultList.getHealthFaults().get(i)).getDescription();
            }
        }
        else{
            logger.debug("No HealthFaultList found in Cluster-Node-State-Event");
            // null, not "", marks that the event carried no fault list at all.
            reason=null;
        }

        ClusteringMessage clusteringMessage = null;
        try {
            // The event reason and receive time are set here before the message is queued.
            clusteringMessage=(ClusteringMessage)JibxXMLUtility.unmarshallMessage(StringUtils.addClusteringTag(message.getContent()), ClusteringMessage.class);
            clusteringMessage.setEventReason(reason);
            long curClusterNodeEventTime = System.currentTimeMillis();
            logger.debug("ClusterNodeStateEvent timestamp : " +curClusterNodeEventTime);
            clusteringMessage.setMessageReceivedTimestampOnCD(curClusterNodeEventTime);
        } catch(Exception e){
            logger.error("Exception in parsing Cluster-Node-State-Event contents:", e);
        }
        putMessageToLinaEventQueue(clusteringMessage);
    }
    
    @Override
    public void putMessageToLinaEventQueue(ClusteringMessage clusteringMessage) {
        try{
            HaNodeState nodeStateInMessage = null;
            try {
                // If the state cannot be mapped, nodeStateInMessage stays null and the message is
                // treated as not being app sync.
                nodeStateInMessage = HaNodeState.getHaNodeStateEnumFromState(clusteringMessage.getState());
            } catch (Exception e) {
                logger.error("Exception while getting the state");
            }
            /*If clusteringMessage event is received from another node then put it in LinaEventQueue*/
            if (clusteringMessage.getNodeId() != DeploymentInfo.getDeploymentInfo().getNodeId()) {
                /* If clusteringMessage state is HA_STATE_STANDBY_APPSYNC and the message is received from another node, then
                   make sure that only one HA_STATE_STANDBY_APPSYNC event is present in the lina event queue
                 */
                synchronized (appSyncLockObject) {
                    // At most one app sync event from a peer is held at a time, tracked through
                    // the global AppSyncClusteringMsg. Any other state from a peer clears it, so
                    // the next app sync event is accepted. While HA setup is in progress, app sync
                    // events are not queued. The lock keeps the check and the set together.
                    if ((null != nodeStateInMessage) && (nodeStateInMessage == HaNodeState.HA_STATE_STANDBY_APPSYNC)) {
                        if ((null == ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars().getAppSyncClusteringMsg()) &&
                                (!DeploymentInfo.getDeploymentInfo().isHaSetupInProgress())) {
                            logger.debug("App sync event is not present in the lina event queue. Putting " + nodeStateInMessage);
                            ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars().setAppSyncClusteringMsg(clusteringMessage);
                            linaEventQ.putLast(clusteringMessage);
                        } else {
                            logger.debug("App sync event is already present in the lina event queue. Ignoring " +
                                                  nodeStateInMessage);
                        }
                    } else {
                        ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars().setAppSyncClusteringMsg(null);
                        logger.debug("This Node status is not App sync. Cleared AppSyncClusteringMsg.");
                        linaEventQ.putLast(clusteringMessage);
                    }
                }
            } else{
                // Events for this node's own id are always queued, with no app sync filtering.
                linaEventQ.putLast(clusteringMessage);
            }
        }
        catch(Exception e){
            // putLast on a BlockingDeque can block and throw InterruptedException. Any failure
            // here is logged and the event is not queued.
            logger.error("While queuing lina event message thread was interrupted:", e);
        }
    }
}
