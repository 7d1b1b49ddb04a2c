package com.cisco.ngfw.cd.utility;
import com.cisco.ngfw.cd.api.Phase;
import com.cisco.ngfw.cd.database.DeploymentContextDBHandler;
import com.cisco.ngfw.cd.database.DeploymentContextRecord;
import com.cisco.ngfw.cd.messagehandlers.ClusterAppConfApplyStatusHandler;
import com.cisco.ngfw.cd.messagehandlers.ClusterAppConfGenericRespHandler;
import com.cisco.ngfw.cd.messagehandlers.ClusterHoldReqCommandHandler;
import com.cisco.ngfw.cd.messages.CdMessageTypes;
import com.cisco.ngfw.cd.parsers.ClusterNodeInfo;
import com.cisco.ngfw.cd.parsers.HaNodeInfo;
import com.cisco.ngfw.cd.parsers.ShowClusterInfoOutput;
import com.cisco.ngfw.cd.parsers.ShowFailoverOutput;
import com.cisco.ngfw.cd.workflow.RegistryUtil;
import com.cisco.ngfw.configdispatcher.enums.Constants;
import com.cisco.ngfw.configdispatcher.enums.EnumeratedDeploymentModes;
import com.cisco.ngfw.configdispatcher.enums.EnumeratedDeploymentTypes;
import com.cisco.ngfw.configdispatcher.enums.HaNodeState;
import com.cisco.ngfw.configdispatcher.store.HaState;
import com.cisco.ngfw.configdispatcher.store.StateStore;
import com.cisco.ngfw.configdispatcher.utils.HelperUtils;
import com.cisco.ngfw.configdispatcher.utils.StringUtils;
import com.cisco.ngfw.messages.AddressType;
import com.cisco.ngfw.messages.ClusteringMessage;
import com.cisco.ngfw.messages.DeploymentStatus;
import com.cisco.ngfw.messages.HealthFault;
import com.cisco.ngfw.messages.HealthFaultList;
import com.cisco.ngfw.messages.JibxXMLUtility;
import com.cisco.ngfw.messages.MessageType;
import com.cisco.ngfw.messages.NodeStatus;
import com.cisco.ngfw.messages.StartDeployment;
import com.cisco.ngfw.utils.NgfwMgrPropUtil;
import com.cisco.ngfw.utils.Util;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class DeploymentHelper {
    private static Logger logger = Logger.getLogger(DeploymentHelper.class);

    /**
     * The HA pair form: the peer's "App Sync" status is checked before this node's, so the peer
     * wins when both report it.
     */
    private static void updateContextWithPeerAppSyncEvent(Context context, ShowFailoverOutput showFailoverOutput) {
        HaNodeInfo thisNodeInfo = showFailoverOutput.getThisNodeInfo();
        HaNodeInfo otherNodeInfo = showFailoverOutput.getMateNodeInfo();
        String peerLinaStatus = otherNodeInfo.getNodeStatus();
        String currentNodeLinaStatus = thisNodeInfo.getNodeStatus();
        MessageType appSyncMsg = null;

        if ("App Sync".equalsIgnoreCase(peerLinaStatus)) {
            appSyncMsg = formAppSyncEvent (otherNodeInfo);
        } else if ("App Sync".equalsIgnoreCase(currentNodeLinaStatus)) {
            appSyncMsg = formAppSyncEvent (thisNodeInfo);
        }
        if (null != appSyncMsg) {
            context.put("APP_SYNC_NS", appSyncMsg);
        }
    }

    private static void updateContextWithPeerAppSyncEvent(Context context,
            ShowClusterInfoOutput showClusterInfoOutput) {
        Map<String, ClusterNodeInfo> clusterNodeInfoMap = showClusterInfoOutput.getNodeIdToInfoMap();
        // Missing entries for this node or the master give null here, and the getUnitState calls
        // below then throw.
        ClusterNodeInfo thisNodeInfo = clusterNodeInfoMap.get(showClusterInfoOutput.getThisNodeId());
        ClusterNodeInfo masterNodeInfo = clusterNodeInfoMap.get(showClusterInfoOutput.getMasterNodeId());
        List<ClusterNodeInfo> otherNodesInfo = new ArrayList<>();
        // Collects every node except this one and the master; when this node is the master it is
        // skipped once.
        for (String node : clusterNodeInfoMap.keySet()) {
            if (!node.equals(showClusterInfoOutput.getThisNodeId())
                    && !node.equals(showClusterInfoOutput.getMasterNodeId())) {
                otherNodesInfo.add(clusterNodeInfoMap.get(node));
            }
        }
        String masterLinaStatus = masterNodeInfo.getUnitState();
        String currentNodeLinaStatus = thisNodeInfo.getUnitState();
        MessageType appSyncMsg = null;

        // This node reports its own app sync only while the master is in MASTER state. A master
        // reports the first slave found in SLAVE_APP_SYNC. In every other state nothing is stored
        // under APP_SYNC_NS.
        if ("SLAVE_APP_SYNC".equalsIgnoreCase(currentNodeLinaStatus)
                && "MASTER".equalsIgnoreCase(masterLinaStatus)) {
            appSyncMsg = formAppSyncEvent(thisNodeInfo);
            logger.info("This node is in " + currentNodeLinaStatus + " State - updating context with app sync event");
        } else if ("MASTER".equalsIgnoreCase(currentNodeLinaStatus)) {
            for (ClusterNodeInfo otherNodeInfo : otherNodesInfo) {
                String otherNodeLinaStatus = otherNodeInfo.getUnitState();
                if ("SLAVE_APP_SYNC".equalsIgnoreCase(otherNodeLinaStatus)) {
                    appSyncMsg = formAppSyncEvent(otherNodeInfo);
                    logger.info("This node is in " + currentNodeLinaStatus + " State and observed node id : "
                            + otherNodeInfo.getUnitId() + " in " + otherNodeLinaStatus
                            + " - updating context with peer app sync event");
                    break;
                }
            }
        } else {
            logger.info("This node is in " + currentNodeLinaStatus
                    + " State - Not updating context with self/peer app sync event");
        }
        if (null != appSyncMsg) {
            context.put("APP_SYNC_NS", appSyncMsg);
        }
    }

    private static MessageType formAppSyncEvent (HaNodeInfo appSyncNodeInfo) {
        // Generate clustering message type
        ClusteringMessage appSyncClusteringMsg = HelperUtils
                .getClusteringMessage(HaNodeState.HA_STATE_STANDBY_APPSYNC, appSyncNodeInfo.getNodeId());
        MessageType appSyncMsg = new MessageType();
        appSyncMsg.setName("Cluster-Node-State-Event");
        // Clustering tags are stripped so the content holds only the inner XML;
        // parseclusteringMessage adds them back when reading.
        String nodeStatusContent = StringUtils.stripClusteringTags(JibxXMLUtility.marshallMessage(appSyncClusteringMsg));
        appSyncMsg.setContent(nodeStatusContent);
        return appSyncMsg;
    }

    /**
     * Unit ids are parsed as integers; a non-numeric id throws NumberFormatException.
     */
    private static MessageType formAppSyncEvent (ClusterNodeInfo appSyncNodeInfo) {
        // Generate clustering message type
        ClusteringMessage appSyncClusteringMsg = HelperUtils.getClusteringMessage(HaNodeState.HA_STATE_STANDBY_APPSYNC,
                Integer.parseInt(appSyncNodeInfo.getUnitId()));
        MessageType appSyncMsg = new MessageType();
        appSyncMsg.setName("Cluster-Node-State-Event");
        String nodeStatusContent = StringUtils.stripClusteringTags(JibxXMLUtility.marshallMessage(appSyncClusteringMsg));
        appSyncMsg.setContent(nodeStatusContent);
        return appSyncMsg;
    }

    private static AddressType getAddressType(Integer nodeId, Integer clientId) {
        AddressType linaAddressType = new AddressType();
        linaAddressType.setClientId(clientId);
        linaAddressType.setNodeId(nodeId);
        return linaAddressType;
    }

    public static void sendFailureStatusToCCM (String rejectionLogMessage, StartDeployment startDeploymentMessage) {
        getMsgRouter().getCcmCommunicator().rejectStartDeploymentMessageFromUM(startDeploymentMessage,
                rejectionLogMessage);
    }

    /**
     * Returns null when there is no stored context. Otherwise the stored deployment type must be
     * an exact enum constant name, or valueOf throws.
     */
    public static DeploymentContext fetchLatestDeploymentContext() {
        DeploymentContextRecord contextRecord = DeploymentContextDBHandler.getInstance()
                .fetchLatestDeploymentContext();
        DeploymentContext context = null;
        if (contextRecord != null) {
            context = DeploymentContextDBHandler.getInstance().fetchDeploymentContextFromRecord(
                    contextRecord.getTransactionId(), contextRecord.getSequenceId(),
                    EnumeratedDeploymentTypes.valueOf(contextRecord.getDeploymentType()));
        }
        return context;
    }

    /**
     * Maps the numeric cluster state sent by Lina to NodeStatus.State. Both 2 and 255 map to
     * DISABLED; any other unlisted value logs an error and returns null, so callers must handle
     * null.
     */
    public static NodeStatus.State getNodeStateFromState(int state) {
        NodeStatus.State nodeState;
        switch (state) {
            case 1:
                nodeState = NodeStatus.State.CLUSTER_STATE_MASTER;
                break;
            case 2:
                nodeState = NodeStatus.State.CLUSTER_STATE_DISABLED;
                break;
            case 3:
                nodeState = NodeStatus.State.CLUSTER_STATE_SLAVE;
                break;
            case 4:
                nodeState = NodeStatus.State.CLUSTER_STATE_SLAVE_APPSYNC;
                break;
            case 5:
                nodeState = NodeStatus.State.CLUSTER_STATE_SLAVE_CONFIG;
                break;
            case 6:
                nodeState = NodeStatus.State.CLUSTER_STATE_SLAVE_FAILED;
                break;
            case 7:
                nodeState = NodeStatus.State.CLUSTER_STATE_GENERAL_FAILURE;
                break;
            case 255:
                nodeState = NodeStatus.State.CLUSTER_STATE_DISABLED;
                break;
            default:
                logger.error("Unknown state received from Lina as a part of CLUSTER_NODE_STATE_EVENT");
                return null;
        }
        return nodeState;
    }

    /**
     * Only standby and slave nodes send the apply status; other modes return true without sending.
     * Success requires a non-null reply, no "error" entry and a delivery confirmation status of 1.
     */
    public static boolean clusterAppConfApplyStatusSend(DeploymentContext context) {
        if ((context.getDeploymentMode() == EnumeratedDeploymentModes.HA_STANDBY)
                || (context.getDeploymentMode() == EnumeratedDeploymentModes.CLUSTER_SLAVE)) {
            Map<String, Object> clusterAppConfApplyStatusResponseMap = null;
            ClusterAppConfApplyStatusHandler clusterAppConfApplyStatusMsgHandler = (ClusterAppConfApplyStatusHandler) CdMessageTypes.CLUSTER_APP_CONF_APPLY_STATUS
                    .getCdMessageHandler();
            try {
                clusterAppConfApplyStatusResponseMap = clusterAppConfApplyStatusMsgHandler
                        .sendCommandAndGetResponse(context, Constants.DEFAULT_CMD_TIMEOUT);
            } catch (Exception e) {
                logger.error("Error while sending cluster-app-conf-apply-status ", e);
                return false;
            }
            if (clusterAppConfApplyStatusResponseMap == null
                    || clusterAppConfApplyStatusResponseMap.get("error") != null
                    || ((Integer) clusterAppConfApplyStatusResponseMap
                            .get("ClusterMsgDeliveryConfirmationStatus")) != 1) {
                logger.error("Failed to send cluster-app-conf-apply-status");
                return false;
            }
        }
        return true;
    }

    /**
     * App sync is allowed only when both versions are known and StringUtils.isAppSyncAllowed
     * accepts the trimmed pair. A null version or a failure reading this device's version blocks
     * it. When it is blocked only Lina configuration is synced.
     */
    public static boolean checkSoftwareVersionMismatch(String deviceVersionOfPeer) {
        boolean appSyncAllowed = true;

        try {
            String thisDeviceVersion = Util.getDeviceSoftwareVersion();

            if (deviceVersionOfPeer == null || thisDeviceVersion == null) {
                logger.info("Device version check failed thisDeviceVersion:" + thisDeviceVersion
                        + " deviceVersionOfPeer:" + deviceVersionOfPeer);
                appSyncAllowed = false;
            } else {
                logger.debug(" This device software version: " + thisDeviceVersion);
                logger.debug(" Device software version of the peer: " + deviceVersionOfPeer);
                appSyncAllowed = StringUtils
                        .isAppSyncAllowed(thisDeviceVersion.trim(), deviceVersionOfPeer.trim());
                if (appSyncAllowed) {
                    logger.debug(
                            "No software version mismatch detected. Continuing with App-sync to secondary nodes");
                } else {
                    logger.error(
                            "Skipping Sensor Configuration sync to secondary nodes since there is software version mismatch between two devices. "
                            + "Only Lina Configuration sync would be attempted at this point");
                }
            }
        } catch (IOException ex) {
            logger.error("Unable to load the IMS Config file to read the Device Software Version " + ex.getMessage());
            appSyncAllowed = false;
        }
        return appSyncAllowed;
    }

    /**
     * Sends a cluster-hold request of the given type and, when timeout is non-null, waits for the
     * reply. Type 1 releases and type 2 requests a hold. Returns false on a send exception or on a
     * reply that has an error, a different type, or a status other than 1. A null timeout means
     * send without waiting, and it counts as success.
     */
    public static boolean getClusterHold(DeploymentContext context, int type, boolean sendAppSyncTimeout,
            Integer timeout) {
        Map<String, Object> clusterHoldResponseMap = null;
        ClusterHoldReqCommandHandler clusterHoldMsgHandler = (ClusterHoldReqCommandHandler) CdMessageTypes.CLUSTER_HOLD_REQ_COMMAND
                .getCdMessageHandler();

        // The app-sync timeout falls back to 1200 when the "appsync.timeout" property is not set.
        if (sendAppSyncTimeout) {
            int appSyncTimeoutVal = NgfwMgrPropUtil.getInt("appsync.timeout", 1200);
            context.put("DC_APP_SYNC_TIMEOUT", appSyncTimeoutVal);
        }
        try {
            // The handler reads the hold type and optional app-sync timeout from the context, so
            // they must be put before the send.
            context.put("Cluster Hold Type", type);
            clusterHoldResponseMap = clusterHoldMsgHandler.sendCommandAndGetResponse(context, timeout);
        } catch (Exception e) {
            logger.error("Error while sending cluster-hold request", e);
            DeploymentStatus deploymentStatusMessage = context.getDeploymentStatusMsg();
            deploymentStatusMessage.appendLog("Error while sending cluster-hold request");
            deploymentStatusMessage.setLinaOutput("");
            return false;

        } finally {
            // These keys are removed in every outcome so a later command built from the same
            // context does not carry a stale hold type or timeout.
            context.remove("DC_APP_SYNC_TIMEOUT");
            context.remove("Cluster Hold Type");
        }

        if (timeout != null) {
            if (clusterHoldResponseMap != null && clusterHoldResponseMap.get("error") == null
                    && ((Integer) clusterHoldResponseMap.get("ClusterStateHoldResponseType")) == type
                    && ((Integer) clusterHoldResponseMap.get("ClusterStateHoldResponseStatus")) == 1) {
                logger.debug(String.format("Successfully acquired a cluster hold/release(type=%d) from LINA", type));
            } else {
                logger.error("Failed to get a cluster hold/release(type=" + type + ") from LINA");
                DeploymentStatus deploymentStatusMessage = context.getDeploymentStatusMsg();
                deploymentStatusMessage.appendLog("Failed to get a cluster hold from LINA");
                deploymentStatusMessage.setLinaOutput("");
                return false;
            }
        } else {
            logger.debug(String.format("Not waiting for a cluster hold/release(type=%d) response from LINA", type));
        }

        return true;
    }

    public static boolean releaseClusterHold(DeploymentContext context, boolean sendAppSyncTimeout,
            Integer timeout) {
        boolean clusterHoldReleaseStatus = true;

        // Hold type 1 releases the cluster hold
        boolean isError = !getClusterHold(context, 1, sendAppSyncTimeout, timeout);
        if (isError) {
            clusterHoldReleaseStatus = false;
        }

        return clusterHoldReleaseStatus;
    }

    public static boolean requestClusterHold(DeploymentContext context, boolean sendAppSyncTimeout, Integer timeout) {
        boolean clusterHoldStatus = true;

        // Hold type 2 requests a cluster hold
        boolean isError = !getClusterHold(context, 2, sendAppSyncTimeout, timeout);
        if (isError) {
            clusterHoldStatus = false;
        }

        return clusterHoldStatus;
    }

    /**
     * The rollback map always holds exactly one entry, for the given workflow name; the context is
     * not read.
     */
    public static Map<String, List<Phase>> getRollbackPhases(DeploymentContext context, String workflowName) {
        Map<String, List<Phase>> rollbackWfToPhaseListMap = new HashMap<>();
        List<Phase> phaseList = RegistryUtil.getInstance().getWorkflowHelper().getPhases(workflowName);
        rollbackWfToPhaseListMap.put(workflowName, phaseList);
        return rollbackWfToPhaseListMap;
    }

    /**
     * Splits a Cluster-Node-State-Event into its health faults and its clustering message. The
     * text between <healthFaultList> and </healthFaultList> becomes the event reason as
     * "code:description" pairs joined by ";", e.g. "12:Disk;7:Link". With no fault list the reason
     * is null; with null content it stays "". Returns null if unmarshalling fails.
     */
    public static ClusteringMessage parseclusteringMessage(MessageType message) {
        String messageContent = message.getContent();
        String reason = "";
        if (null != messageContent) {
            String startDelimiter = "<healthFaultList>";
            String endDelimiter = "</healthFaultList>";
            int len = endDelimiter.length();
            int startPosition = messageContent.indexOf(startDelimiter);
            int endPosition = messageContent.indexOf(endDelimiter);
            // Both tags must be present; the fault list is cut out so the remaining XML unmarshals
            // as a ClusteringMessage alone.
            if ((startPosition != -1) && (endPosition != -1)) {
                String faultList = messageContent.substring(startPosition, endPosition + len);
                // Remove faultList portion from content
                String temp1 = messageContent.substring(0, startPosition);
                // endPosition + len skips past the closing tag, so the tag itself is not left in
                // the rebuilt content.
                String temp2 = messageContent.substring(endPosition + len, messageContent.length());
                String content = temp1.concat(temp2);
                message.setContent(content);
                logger.debug("content: "+content);
                logger.debug("faultList: "+faultList);
                HealthFaultList healthFaultList = (HealthFaultList) JibxXMLUtility.unmarshallMessage(faultList, HealthFaultList.class);
                int size = healthFaultList.getHealthFaults().size();
                for (int i = 0; i < size; i++) {
                    if (i > 0)
                        reason = reason + ";";
                    reason = reason + ((HealthFault) healthFaultList.getHealthFaults().get(i)).getCode() + ":" + ((HealthFault) healthFaultList.getHealthFaults().get(i)).getDescription();
                }
            } else {
                reason = null;
            }
        }
        ClusteringMessage clusteringMessage = null;
        try {
            // Wraps the content in <clusteringMessage> tags when absent, because unmarshalling
            // expects that root element.
            addClusterTagifNotpresent(message);
            clusteringMessage = (ClusteringMessage) JibxXMLUtility
                    .unmarshallMessage(message.getContent(), ClusteringMessage.class);
            if (null != clusteringMessage) {
                clusteringMessage.setEventReason(reason);
                // Compute current timestamp
                long curClusterNodeEventTime = System.currentTimeMillis();
                clusteringMessage.setMessageReceivedTimestampOnCD(curClusterNodeEventTime);
            } else {
                logger.debug("Clustering-msg not found in msg");
            }
        } catch (Exception e) {
            logger.error("Exception in parsing Cluster-Node-State-Event contents:", e);
        }
        // Restores the caller's original content, undoing both the fault-list removal and the
        // added tags, so the message object looks unchanged after parsing.
        message.setContent(messageContent);
        return clusteringMessage;
    }

    public static HaState refreshAndGetHAStateInfo() {
        StateStore stateStore = StateStore.getStateStoreInstance();
        HaState haState = stateStore.loadHaState();
        return haState;
    }

    public static void addClusterTagifNotpresent(MessageType msg) {
        if (null != msg.getContent() && !msg.getContent().contains("<clusteringMessage>")) {
            msg.setContent(StringUtils.addClusteringTag(msg.getContent()));
        }
    }

    /**
     * Same delivery check as the apply-status send, over the generic response handler; the message
     * type in the context is used only in the log text.
     */
    public static boolean clusterGenericResponseSend(DeploymentContext context) {
        String clusteringMessageType = (String) context
                .get("DC_CLUSTERING_MESSAGE_TYPE");

        if ((context.getDeploymentMode() == EnumeratedDeploymentModes.HA_STANDBY)
                || (context.getDeploymentMode() == EnumeratedDeploymentModes.CLUSTER_SLAVE)) {
            Map<String, Object> clusterGenericResponseMap = null;
            ClusterAppConfGenericRespHandler clusterGenericResponseMsgHandler =
                    (ClusterAppConfGenericRespHandler) CdMessageTypes.CLUSTER_GENERIC_RESPONSE.
                            getCdMessageHandler();
            try {
                clusterGenericResponseMap = clusterGenericResponseMsgHandler.sendCommandAndGetResponse(context,
                        Constants.DEFAULT_CMD_TIMEOUT);
            } catch (Exception e) {
                logger.error("Error while sending " + clusteringMessageType, e);
                return false;
            }
            if (clusterGenericResponseMap == null || clusterGenericResponseMap.
                    get("error") != null
                    || ((Integer) clusterGenericResponseMap.
                            get("ClusterMsgDeliveryConfirmationStatus")) != 1) {
                logger.error("Failed to send " + clusteringMessageType);
                return false;
            }
        }
        return true;
    }

    /**
     * Status 2 is always sent for the unarchive response; the failure reason is added only when
     * given.
     */
    public static boolean sendClusterAppUnarchiveResponse(DeploymentContext context, String failureReason) {
        logger.debug("Sending ClusterAppUnarchive response to Active/Master Node..");
        context.put("DC_CLUSTERING_MESSAGE_TYPE",
                "Cluster-App-UnArchive-Response");
        context.put("DC_CLUSTERING_MESSAGE_STATUS",
                2);
        if (null != failureReason) {
            context.put("DC_CLUSTERING_FAILURE_REASON", failureReason);
        }
        return DeploymentHelper.clusterGenericResponseSend(context);
    }

    public static boolean sendClusterAppConfApplyResponse(DeploymentContext context,
            int clusterAppConfStatus, String failureReason,
            boolean sendTelemetryData) {
        logger.debug("Sending ClusterAppConfigApply response to Active/Master Node..");
        context.put("DC_CLUSTERING_MESSAGE_TYPE",
                "Cluster-App-Conf-Apply-Response");
        context.put("DC_CLUSTERING_MESSAGE_STATUS",
                clusterAppConfStatus);

        //Check if telemetry data needs to be sent along with the response
        if (sendTelemetryData) {
            logger.debug("Need to send telemetry data as part of Cluster-App-Conf-Apply-Response");
            // Only the presence of this key matters; its value just repeats the key name.
            context.put("DC_SEND_TELEMETRY_DATA_IN_APPLY_RESP",
                    "DC_SEND_TELEMETRY_DATA_IN_APPLY_RESP");
        }
        // The failure reason is attached only for a status other than 1, so a reason passed with
        // status 1 is dropped.
        if (clusterAppConfStatus != 1
                && null != failureReason) {
            context.put("DC_CLUSTERING_FAILURE_REASON", failureReason);
        }
        return DeploymentHelper.clusterGenericResponseSend(context);
    }
}
