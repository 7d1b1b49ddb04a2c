package com.cisco.ngfw.configdispatcher.communicators;

import com.cisco.ngfw.cd.database.NodeDetailsDBHandler;
import com.cisco.ngfw.cd.utility.NodeDetails;
import com.cisco.ngfw.configdispatcher.EndPointMapper;
import com.cisco.ngfw.configdispatcher.enums.Constants;
import com.cisco.ngfw.configdispatcher.interfaces.LinaCommunicatorInterface;
import com.cisco.ngfw.configdispatcher.states.ClusteringDeploymentGlobalVars;
import com.cisco.ngfw.configdispatcher.states.DeploymentInfo;
import com.cisco.ngfw.configdispatcher.utils.HelperUtils;
import com.cisco.ngfw.configdispatcher.utils.StringUtils;
import com.cisco.ngfw.messageinterface.MsgHandler;
import com.cisco.ngfw.messages.AddressType;
import com.cisco.ngfw.messages.CliType;
import com.cisco.ngfw.messages.ClusteringMessage;
import com.cisco.ngfw.messages.ConfigDataType;
import com.cisco.ngfw.messages.JibxXMLUtility;
import com.cisco.ngfw.messages.MessageType;
import com.cisco.ngfw.utils.Util;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;

public abstract class LinaCommunicatorImpl extends AbstractCommunicatorImpl implements
        LinaCommunicatorInterface, MsgHandler {

    private long FileCopyRequestTime;

    private RequestResponseMessageMap requestResponseMessageMap = new RequestResponseMessageMap();

    private static Logger logger =
            Logger.getLogger(LinaCommunicatorImpl.class);

    @Override
    public void saveLinaConfigAsStartupConfig() {
        saveLinaConfigAsStartupConfig(true, true);
    }

    @Override
    public void avoidHAReverseConfigSyncByIssuingNoFailoverActive() {
        List<String> commands = new ArrayList<>();
        // The order matters: the unit gives up the active role before it reloads.
        commands.add("no failover active");
        commands.add("reload noconfirm");
        sendConfiguration(commands);
    }

    @Override
    public void sendClusterNodeExpulsionRequest(String nodeName) {
        // The node's info is removed locally before the command is sent, so it is gone even if the
        // CLI command fails.
        DeploymentInfo.getDeploymentInfo().removeNodeInfoByName(nodeName);
        String message = "Sending Node Expulsion request for the node: " + nodeName;
        logger.info(message);
        List<String> commands = new ArrayList<>();
        String comm = "cluster remove unit " + nodeName;
        commands.add(comm);
        sendConfiguration(commands);
    }

    @Override
    public void sendClusterNodeExpulsionRequestForSelf(String clusterName, String nodeName) {
        DeploymentInfo.getDeploymentInfo().removeNodeInfoByName(nodeName);
        String message = "Sending Node Expulsion request for self in cluster: " + clusterName;
        logger.info(message);
        List<String> commands = new ArrayList<>();
        // The cluster group must be entered first so that "no enable" applies to that group.
        String comm1 = "cluster group " + clusterName;
        commands.add(comm1);
        String comm2 = "no enable";
        commands.add(comm2);
        sendConfiguration(commands);
    }

    @Override
    public void sendHaNodeExpulsionRequestForStandby(String nodeName) {
        DeploymentInfo.getDeploymentInfo().removeNodeInfoByName(nodeName);
        String message = "Sending Node Expulsion request for the node: " + nodeName;
        logger.info(message);
        List<String> commands = new ArrayList<>();
        String comm1 = "no failover";
        commands.add(comm1);
        // "write memory" saves the failover removal so it is still in effect after a restart.
        String comm2 = "write memory";
        commands.add(comm2);
        sendConfiguration(commands);
    }

    @Override
    public void sendClusterRegistrationRequest() {
        logger.debug("Trying to send cluster registration request");
        ClusteringMessage clusteringMessage = new ClusteringMessage();
        clusteringMessage.setFromLinaChannelName(EndPointMapper.getEndPointMapper()
                .getCdClusteringServerEndpoint());
        AddressType dest = new AddressType();
        dest.setClientId(0);
        dest.setNodeId(DeploymentInfo.getDeploymentInfo().getNodeId());
        prepareAndSendClusteringMessage(clusteringMessage, "Cluster-Register-Request", dest);
    }

    @Override
    public void sendClusterRegistrationHeartbeat() {
        logger.debug("Trying to send cluster registration heartbeat");
        AddressType dest = new AddressType();
        dest.setClientId(1);
        // The version lookup below runs even when no master id exists, and in that case the
        // message is dropped.
        String masterNodeId = HelperUtils.getClusterMasterNodeId();
        ClusteringMessage clusteringMessage = new ClusteringMessage();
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
        // The heartbeat goes only to the parsed master node id. When there is no master id, or it
        // is not numeric, nothing is sent and an error is logged.
        if (masterNodeId != null) {
            try {
                dest.setNodeId(Integer.parseInt(masterNodeId, 10));
                prepareAndSendClusteringMessage(clusteringMessage, "Cluster-Register-Heartbeat", dest);
                return;
            } catch (NumberFormatException e) {
                logger.error("Number format exception: ", e);
            }
        }
        logger.error("Error trying to send cluster registration heartbeat");
    }

    @Override
    public void sendHeartBeatToNodeId(int nodeId) {
        logger.debug("Trying to send cluster registration heartbeat to " + nodeId);
        AddressType dest = new AddressType();
        dest.setClientId(1);
        ClusteringMessage clusteringMessage = new ClusteringMessage();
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
        // The catch for NumberFormatException cannot be reached here, because nodeId is already an
        // int. The general catch also covers failures that happen while sending.
        try {
            dest.setNodeId(nodeId);
            prepareAndSendClusteringMessage(clusteringMessage, "Cluster-Register-Heartbeat", dest);
            return;
        } catch (NumberFormatException e) {
            logger.error("Number format exception: ", e);
        } catch (Exception exp) {
            logger.error("Error trying to send cluster registration heartbeat");
        }
    }

    /**
     * Method to check whether the message is for lina on the same node.
     */
    public boolean isMessageForLinaOnSameNode(AddressType dest, AddressType source) {
        // The node ids are compared with equals, so a null source node id throws a
        // NullPointerException.
        if(source.getNodeId().equals(dest.getNodeId()))
            return true;
        return false;
    }
    private void updateDstAddrIfUnicast(AddressType dest, AddressType source) {
        DeploymentInfo deploymentInfo = DeploymentInfo.getDeploymentInfo();
        // This rewrites the destination only when unicast mode is on and the source and
        // destination node ids differ. A message to the local Lina keeps its address.
        if (deploymentInfo.shouldMsgBeUnicast() && !isMessageForLinaOnSameNode(dest,source)) {
            switch (deploymentInfo.getDeploymentMode()) {
                case CLUSTER_MASTER:
                    dest.setNodeId(deploymentInfo.getSyncInProgressNodeId());
                    break;
                case CLUSTER_SLAVE:
                    try {
                        // A master id that cannot be parsed leaves the destination unchanged. A
                        // null id also ends up here, because Integer.valueOf(null) throws
                        // NumberFormatException.
                        dest.setNodeId(Integer.valueOf(HelperUtils.getClusterMasterNodeId()));
                    } catch (NumberFormatException e) {
                        logger.error("Unable to parse Integer from String", e);
                    }
                    break;
                default:
                    logger.debug("Unable to update DstAddr for: " +
                            deploymentInfo.getDeploymentMode() + " in case of unicast, running with default");
                    break;
            }
        }
    }

    /**
     * processResponse is passed into the response map entry. The three-argument overload always
     * passes true.
     */
    private void prepareAndSendClusteringMessage(ClusteringMessage clusteringMessage,
            String clusteringMessageType, AddressType to, boolean processResponse) {
        AddressType from;
        // The source is always built here as client 1 on this node, whatever the caller passed.
        from = getSourceIfNotNull(null);
        MessageType request = new MessageType();
        // The destination is rewritten before setTo, so the request carries the unicast target.
        // The caller's AddressType object is changed in place.
        updateDstAddrIfUnicast(to, from);
        request.setTo(to);
        request.setFrom(from);
        request.setName(clusteringMessageType);
        String msgContent = null;
        if(clusteringMessage != null) {
            logger.trace(
                    StringUtils.getPrintableClusteringMessage(clusteringMessage, "Sending ClusteringMessage "));
            //Serialize the message xml.
            msgContent = JibxXMLUtility.marshallMessage(clusteringMessage);
            logger.trace("Serialized version of message being sent:" + msgContent);
            request.setContent(StringUtils.stripClusteringTags(msgContent));
        }

        // Check if the message type can carry an error. If yes read the Err msg xml and set it.
        // Check if the Err msg xml is valid. then convert it to hash.
        // From the hash take the args list and args string.
        if(StringUtils.isValidMessageTypeForError(clusteringMessageType)) {
            String excep = null;
            // The error file is read fresh on every send. An absent or empty file leaves the error
            // fields unset.
            excep = StringUtils.readMessage(Constants.ERR_MSG_PATH);
            if( (null !=  excep) && (!excep.equals(""))) {
                HashMap<String, Object> hm = StringUtils.getHashFromError(excep);
                // These casts assume the parsed error hash has a "status" map containing
                // "error_message" and a "device_error" map. If any key is missing, this throws a
                // NullPointerException and the message is never sent.
                String error_message   = ((HashMap) hm.get("status")).get("error_message").toString();
                String error_code   = ((HashMap) (((HashMap) hm.get("status")).get("device_error"))).get("error_code").toString();
                List<HashMap<String, Object>> csmArgsList  = (List<HashMap<String, Object>>) (((HashMap) (((HashMap) hm.get("status")).get("device_error"))).get("csmArgsList"));
                String pos_Arguments = StringUtils.getArgumentStringFromHash(csmArgsList).toString();
                request.setPosArguments(pos_Arguments);
                request.setErrorCode(error_code);
                // Setting the Error String for few errors.
                String errorString = StringUtils.checkAndSetErrorString(pos_Arguments);
                // When checkAndSetErrorString returns a value, the error string is set to null
                // rather than to that value. The truncated error_message is used only when it
                // returns null.
                if(null != errorString) {
                    request.setErrorString(null);
                }
                else  request.setErrorString(StringUtils.truncate(error_message,300));
            }
        }
        logger.trace(StringUtils.getPrintableMessage(request, "Sending message to Lina:"));
        logger.trace("Serialized version of message being sent:" + msgContent);
        // The request is recorded in the response map before sendMsg, so a reply that arrives
        // quickly can still be matched to it.
        updateRequestResponseMapForOutgoingMessage(request, processResponse);
        logger.debug(StringUtils.getPrintableMessage(request, "Clustering Message sent out of ConfigDispatcher:"));
        getMessageLayerCommunicationHandler().sendMsg(request);
    }
    private void prepareAndSendClusteringMessage(ClusteringMessage clusteringMessage,
                                                String clusteringMessageType, AddressType to) {
        prepareAndSendClusteringMessage(clusteringMessage, clusteringMessageType, to, true);
    }
    @Override
    public void updateRequestResponseMapForOutgoingMessage(MessageType request) {
        updateRequestResponseMapForOutgoingMessage(request, true);
    }

    protected void updateRequestResponseMapForOutgoingMessage(MessageType request,
            boolean processResponse) {
        // Only the count of rows matters; every row beyond the first is counted as one slave node.
        // For example, 4 rows give 3 expected responses, and 1 row, 0 rows or null give 0.
        List<NodeDetails> nodeDetailsList = NodeDetailsDBHandler.getInstance().fetchNodeDetails();
        int numberOfSlaveNodes = 0;
        if (null != nodeDetailsList) {
            if (nodeDetailsList.size() > 1) {
                numberOfSlaveNodes = (nodeDetailsList.size() - 1);
            }
        }
        // Multicast is detected only by node id 254, which is the id getDestIfNotNull fills in
        // when no destination is given.
        boolean isMulticast;
        if (request.getTo() == null)
            isMulticast = false;
        else
            isMulticast = (request.getTo().getNodeId() == 254);
        // A request addressed to node 254 is treated as a multicast and waits for one response per
        // slave node, while any other request waits for exactly one. A null destination counts as
        // unicast.
        requestResponseMessageMap.updateMsgIdAndStoreIt(request,
                isMulticast ? numberOfSlaveNodes : 1, processResponse);
    }

    public String checkIfConfigRequestIsClusterNodeExpulsion(ConfigDataType configrequest) {
        for (int i = 0; i < configrequest.getCliList().size(); i++) {
            CliType requestCliType = (CliType) configrequest.getCliList().get(i);
            // This returns the String "true" or "false" rather than a boolean. The first matching
            // CLI line ends the scan.
            if ((StringUtils.patternMatch(requestCliType.getString(), "cluster remove unit "))) {
                logger.trace("CliRequest was Cluster Node Expulsion Request");
                return "true";
            }
        }
        return "false";
    }

    @Override
    public void sendFileCopyRequest(String fileName) {
        logger.debug("Trying to send Cluster-File-Copy-Requestrequest to lina for file " + fileName);
        // This records when the request was sent, using wall-clock milliseconds.
        FileCopyRequestTime = new Date().getTime();
        ClusteringMessage clusteringMessage = new ClusteringMessage();
        clusteringMessage.setFilePathName(fileName);
        AddressType addressTo = new AddressType();
        addressTo.setNodeId(DeploymentInfo.getDeploymentInfo().getSyncInProgressNodeId());
        prepareAndSendClusteringMessage(clusteringMessage, "Cluster-File-Copy-Request", addressTo);
    }

    /**
     * Method to send a message to Lina to indicate config sequence started.
     */
    @Override
    public void startConfigurationSequence() {
        logger.debug("Trying to send Start-Config-Sequencerequest to lina");
        AddressType addressTo = new AddressType();
        DeploymentInfo deploymentInfo = DeploymentInfo.getDeploymentInfo();
        String deploymentType = deploymentInfo.getDeploymentType();
        ClusteringMessage clusteringMessage = new ClusteringMessage();
        addressTo.setClientId(1);
        // This targets the node currently being synced, not necessarily this node.
        addressTo.setNodeId(deploymentInfo.getSyncInProgressNodeId());
        try {
                String deviceVersion = Util.getDeviceSoftwareVersion();
                if (deviceVersion != null){
                    clusteringMessage.setDeviceSoftwareVersion(deviceVersion);
                }else {
                    clusteringMessage.setDeviceSoftwareVersion("deviceVersionUnAvailable");
                }
        } catch (IOException ex) {
            logger.error("Unable to load the IMS Config file to read the Device Software Version ", ex);
            clusteringMessage.setDeviceSoftwareVersion("deviceVersionUnAvailable");
        }
        if ((deploymentType != null )) {
            clusteringMessage.setDeploymentTypeFromUM(deploymentType);
        }else {
            // When the deployment type is null, "APP_SYNC_PROCESS" is sent instead.
            clusteringMessage.setDeploymentTypeFromUM("APP_SYNC_PROCESS");
        }
        prepareAndSendClusteringMessage(clusteringMessage, "Start-Config-Sequence", addressTo);
    }

    /**
     * Method to send a message to Lina to indicate that App config is applied.
     *
     * @param filepathName - filepath pointing to the app config applied file
     */
    @Override
    public void sendClusterAppConfigApplyRequest(String filepathName,
            AddressType source, AddressType dest, Long transactionId) {
        clusterAppConfApplyAndRollBackRequest("Cluster-App-Conf-Apply-Request", filepathName, source,
                dest, transactionId);
    }

    /**
     * Method to send a message to Lina to finalize the App config.
     */
    @Override
    public void sendClusterAppConfigFinalizeRequest(String filepathName,
            AddressType source, AddressType dest) {
        clusterAppConfApplyAndRollBackRequest("Cluster-App-Conf-Finalize-Request", filepathName, source, dest,
                null);
    }

    private void clusterAppConfApplyAndRollBackRequest(String messageName, String filepathName,
            AddressType source, AddressType dest, Long transactionId) {
        logger.debug("Trying to send " + messageName + " request to lina filepathName = " + filepathName);
        ClusteringMessage clusteringMessage = new ClusteringMessage();
        clusteringMessage.setFilePathName(filepathName);
        // Each apply or finalize request takes the next inter-node message id from the response
        // map. Responses from slaves refer back to this id.
        clusteringMessage.setInterNodeMsgId(requestResponseMessageMap.incrementAndGetNextInterNodeMessageId());
        DeploymentInfo deploymentInfo = DeploymentInfo.getDeploymentInfo();
        logger.debug("deploymentInfo.getNodeId():"+deploymentInfo.getNodeId());
        logger.debug("clusterNodeAttribs:"+deploymentInfo.getClusteringMap());
        // The clustering map is keyed by the node id as a String. A node with no entry, or with no
        // CCL IP, sends the message without the tap IP.
        DeploymentInfo.ClusterNodeAttribs clusterNodeAttribs =
                (DeploymentInfo.ClusterNodeAttribs) deploymentInfo.getClusteringMap()
                .get(String.valueOf(deploymentInfo.getNodeId()));
        logger.debug("clusterNodeAttribs:"+clusterNodeAttribs);
        if (clusterNodeAttribs != null) {
            if(clusterNodeAttribs.getCCLIP() != null) {
                clusteringMessage.setCclTapNLPIP(
                        HelperUtils.frameCclTapNLPIP(clusterNodeAttribs.getCCLIP()));
            }
        }
        if (null != transactionId) {
            clusteringMessage.setTransactionId(transactionId);
        }
        String deploymentType = deploymentInfo.getDeploymentType();

        try {
                String deviceVersion = Util.getDeviceSoftwareVersion();
                if (deviceVersion != null){
                    clusteringMessage.setDeviceSoftwareVersion(deviceVersion);
                }else {
                    clusteringMessage.setDeviceSoftwareVersion("deviceVersionUnAvailable");
                }
        } catch (IOException ex) {
            logger.error("Unable to load the IMS Config file to read the Device Software Version ", ex);
            clusteringMessage.setDeviceSoftwareVersion("deviceVersionUnAvailable");
        }
        if ((deploymentType != null)) {
            clusteringMessage.setDeploymentTypeFromUM(deploymentType);
        }else {
            clusteringMessage.setDeploymentTypeFromUM("APP_SYNC_PROCESS");
        }
        AddressType addressTo = new AddressType();
        addressTo.setClientId(1);
        // The source and dest parameters are not used. The message always goes to client 1 on the
        // node currently being synced.
        addressTo.setNodeId(DeploymentInfo.getDeploymentInfo().getSyncInProgressNodeId());
        prepareAndSendClusteringMessage(clusteringMessage, messageName, addressTo);
    }

    private AddressType getDestIfNotNull(AddressType dest){
        if (dest == null) {
            dest = new AddressType();
            dest.setClientId(1);
            dest.setNodeId(254);
        }
        return dest;
    }
    private AddressType getSourceIfNotNull(AddressType source){
        if (source == null) {
            source = new AddressType();
            source.setClientId(1);
            source.setNodeId(DeploymentInfo.getDeploymentInfo().getNodeId());
        }
        return source;
    }
    /**
     * Method to send a message to Lina to indicate that App Sync is done.
     */
    @Override
    public void sendClusterAppSyncDone(int status,int nodeId) {
          logger.debug("Trying to send Cluster-App-Sync-Done to lina for node ID "+nodeId+ " Status "+status);
          String messageName = "Cluster-App-Sync-Done";
          ClusteringMessage clusteringMessage = new ClusteringMessage();
          clusteringMessage.setStatus(status);
          clusteringMessage.setNodeId(nodeId);
          // The failure message is sent once and then cleared. This keeps a later App-Sync-Done
          // from repeating a stale reason.
          clusteringMessage.setStatusReason(ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars()
                  .getAppConfFailureMsg());
          ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars().setAppConfFailureMsg(null);

          AddressType addressTo = getAddressOfLinaForCurrentNode();
          prepareAndSendClusteringMessage(clusteringMessage, messageName, addressTo);
    }

    /**
     * Fetches the address of the Lina module at this node.
     */
    public AddressType getAddressOfLinaForCurrentNode() {
        AddressType addressTo = new AddressType();
        // Client 0 addresses the Lina on this node itself, as opposed to client 1, which is used
        // for peer traffic.
        addressTo.setClientId(0);
        addressTo.setNodeId(DeploymentInfo.getDeploymentInfo().getNodeId());
        return addressTo;
    }

    @Override
    public void sendClusterEndConfigSequence(AddressType source, AddressType dest) {
        logger.debug("Trying to send End-Config-Sequence request to lina");
        // With no destination given, the message goes to node 254, the multicast address, so every
        // slave is expected to respond.
        dest = getDestIfNotNull(dest);
        prepareAndSendClusteringMessage(null, "End-Config-Sequence", dest);
        // The timeout/abort and hold-failed flags are cleared only after the end message has been
        // handed off for sending.
        ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars().setClusterTimeoutorAbortReceived(false);
        ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars().setClusterHoldFailed(false);
    }

    /**
     * Sends a hold request to LINA, with default response handling.
     */
    @Override
    public void sendClusterNodeStatusHoldRequest() {
        boolean handleResponse = true;
        boolean extendAppSynch = false;
        sendClusterNodeStatusHoldRequest(handleResponse, extendAppSynch);
    }

    /**
     * Sends a release request to LINA.
     */
    @Override
    public void sendClusterNodeStatusReleaseRequest() {
        // Type 1 marks a release request and type 2 marks a hold request. Both are sent under the
        // message name "Cluster-Hold-Request".
        int type = 1;
        sendHoldOrReleaseRequest(type);
    }

    /**
     * Sends a hold request to LINA, with variable response handling.
     *
     * @param handleResponse handle the LINA response via Config dispatcher
     * or not.
     * @param extendAppSynch also send the App Synch timeout from the global vars.
     */
    @Override
    public void sendClusterNodeStatusHoldRequest(boolean handleResponse,
            boolean extendAppSynch) {
        int type = 2;
        sendHoldOrReleaseRequest(type, handleResponse, extendAppSynch);
    }

    /**
     * Method to send Hold Request to Lina
     *
     * @param type defines whether its a hold or release request to be sent.
     * @param processResponse process MLI response at Config Dispatcher.
     * @param extendAppSynch   extend App Synch timeout.
     */
    public void sendHoldOrReleaseRequest(int type, boolean processResponse,
            boolean extendAppSynch) {
        ClusteringMessage clusteringMessage = new ClusteringMessage();

        //Set the AppSynchTimeOut if the Hold is sent with an extended App Sync.
        if (extendAppSynch) {
            clusteringMessage.setAppSyncTimeout(ClusteringDeploymentGlobalVars
                    .getClusteringDeploymentGlobalVars()
                    .getAppSynchTimeout());
        }
        // The hold timeout is always included. The app-sync timeout is included only when
        // extendAppSynch is true.
        clusteringMessage.setTimeout(ClusteringDeploymentGlobalVars
                .getClusteringDeploymentGlobalVars().getClusterholdtimeout());
        clusteringMessage.setType(type);

        AddressType addressTo = getAddressOfLinaForCurrentNode();
        prepareAndSendClusteringMessage(clusteringMessage, "Cluster-Hold-Request",
                addressTo, processResponse);
    }
    /**
     * Method to send Hold Request to Lina, with default response handling.
     *
     * @param type defines whether its a hold or release request to be sent.
     */
    public void sendHoldOrReleaseRequest(int type){
        boolean handleResponse = true;
        boolean extendAppSynch = false;
        sendHoldOrReleaseRequest(type, handleResponse, extendAppSynch);
    }

    /**
     * Method to send App UnArchive response from slave/standby to master/active
     *
     * @param success - whether un archive was successful or not
     */
    @Override
    public void sendClusterSlaveAppUnArchiveResponse(boolean success) {
        logger.debug("Trying to send App Un Archive response from slave/standby to master/active");
        String messageName = "Cluster-App-UnArchive-Response";
        // Both slave responses echo the inter-node id from the last apply request, so the master
        // can match the response to its request.
        sendResponseMessage(success, messageName,
                ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars()
                .getAppConfApplyRequestInterNodeMsgId());
    }

     /**
     * Method to send App Config apply response from slave/standby to master/active
     * @param success
     *      - whether App config was successfully applied or not
     */
    @Override
    public void sendClusterSlaveAppConfigApplyResponse(boolean success) {
        logger.debug("Trying to send App Config apply response from slave/standby to master/active");
        String messageName = "Cluster-App-Conf-Apply-Response";
        sendResponseMessage(success, messageName,
                ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars()
                .getAppConfApplyRequestInterNodeMsgId());
    }
}
