package com.cisco.ngfw.cd.utility;

import com.cisco.ngfw.cd.Exceptions.MessageHandlerException;
import com.cisco.ngfw.cd.database.DeploymentContextDBHandler;
import com.cisco.ngfw.cd.database.NodeDetailsDBHandler;
import com.cisco.ngfw.cd.messagehandlers.CdMessageHandler;
import com.cisco.ngfw.cd.messages.CdMessageTypes;
import com.cisco.ngfw.cd.workflow.RegistryUtil;
import com.cisco.ngfw.configdispatcher.communicators.SspRestCommunicator;
import com.cisco.ngfw.configdispatcher.deploymentdb.DeploymentDbHandler;
import com.cisco.ngfw.configdispatcher.enums.Constants;
import com.cisco.ngfw.configdispatcher.enums.EnumeratedDeploymentModes;
import com.cisco.ngfw.configdispatcher.enums.EnumeratedDeploymentTypes;
import com.cisco.ngfw.configdispatcher.store.NodeAutoRejoinState;
import com.cisco.ngfw.configdispatcher.store.StateStore;
import com.cisco.ngfw.configdispatcher.utils.HelperUtils;
import com.cisco.ngfw.configdispatcher.utils.PhaseWaitNotify;
import com.cisco.ngfw.configdispatcher.utils.StringUtils;
import com.cisco.ngfw.external.utils.LinuxSystemCommand;
import com.cisco.ngfw.messages.CliType;
import com.cisco.ngfw.messages.ClusteringMessage;
import com.cisco.ngfw.messages.ConfigDataType;
import com.cisco.ngfw.messages.DeploymentStatus;
import com.cisco.ngfw.messages.JibxXMLUtility;
import com.cisco.ngfw.messages.MessageType;
import com.cisco.ngfw.messages.RestRequest;
import com.cisco.ngfw.messages.RollbackDeploymentStatus;
import com.cisco.ngfw.utils.NgfwMgrPropUtil;
import com.cisco.ngfw.utils.Util;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class DeploymentHelper {

    private static Logger logger = Logger.getLogger(DeploymentHelper.class);

    /**
     * Calls apachectl command using {@link LinuxSystemCommand} to get the http service status
     *
     * @return True if http service is up otherwise false
     * @throws InterruptedException
     */
    public static boolean checkHttpServiceStatus() throws InterruptedException {
        try {
            int count = 0;
            LinuxSystemCommand command = new LinuxSystemCommand();
            long MAX_COUNT = Long.valueOf(NgfwMgrPropUtil.getInt("ssp.check-http-service-status-count", 2));
            long SLEEP_TIME = Long.valueOf(NgfwMgrPropUtil.getInt("ssp.check-http-service-status-sleep-time", 5000));
            String CHECK_HTTP_SERVICE_STATUS;
            // On the box, apachectl needs root, so it runs through sudo.
            if(HelperUtils.isOnBox()) {
                CHECK_HTTP_SERVICE_STATUS = "sudo /usr/sbin/apachectl | grep httpd";
            }
            else{
                CHECK_HTTP_SERVICE_STATUS = "/usr/sbin/apachectl | grep httpd";
            }
            String SERVICE_RUNNING = " already running";

            while (count < MAX_COUNT) {
                LinuxSystemCommand.CommandResult result = command.systemCmdWithOutputAndTimeout(5000L, CHECK_HTTP_SERVICE_STATUS);
                // The service counts as up only when the grep output holds " already running",
                // with its leading space. Empty or null output counts as down.
                if (null != result.outputStr && result.outputStr.contains(SERVICE_RUNNING)) {
                    logger.info("http service is up : " + result.outputStr);
                    return true;
                }
                Thread.sleep(SLEEP_TIME);
                count++;
                // The final failure is logged only when the last attempt produced some output.
                if(count == MAX_COUNT && null != result.outputStr) {
                    logger.error("http service is down even after retries: " + result.outputStr);
                }
            }
            return false;
        } catch (InterruptedException e) {
            logger.error("InterruptedException while fetching http service status in sspApply", e);
            throw e;
        } catch (Exception e) {
            logger.error("Error while fetching http service status in sspApply", e);
        }
        return false;
    }

    public static void handleNJFailuresOnMasterAndSendAppSyncDoneMsg(DeploymentContext context, String error) {
        context.setDeploymentStatus(DeploymentStatus.Status.FAILURE.toString());
        sendAppSyncDoneWithFailure(context, error);
    }

    /**
     * Reads the whole file into one JSON body and PUTs it through SspRestCommunicator. Returns
     * true only when the PUT yields a non-empty response. A read failure is only logged, so a
     * partly read file can still be sent as is.
     */
    public static boolean applySspConfigFromFile(DeploymentContext context, String sspDBFileName) {

        String sCurrentLine;
        BufferedReader br = null;
        StringBuilder json = null;
        try {
            br = new BufferedReader(new FileReader(sspDBFileName));
            json = new StringBuilder();
            while ((sCurrentLine = br.readLine()) != null) {
                json.append(sCurrentLine);
                json.append("\n");
            }
            br.close();
        } catch (Exception ex) {
            logger.error("Exception : " + ex);
        } finally {
            try {
                // br is still null if the FileReader constructor threw. The NPE this raises is
                // caught and logged right here. On success the reader is closed a second time,
                // which BufferedReader allows.
                br.close();
            } catch (Exception ex) {
                logger.error("Exception in final : " + ex);
            }
        }
        // json is null only when the file could not be opened. json.toString() never returns null,
        // so the second test always holds.
        if (json != null && json.toString() != null) {
            logger.debug("SSP config read from file = " + json.toString());
            RestRequest restRequest = new RestRequest();
            restRequest.setRequest(json.toString());
            // Only the app sync process waits for the http service. Other deployment types send
            // the PUT at once.
            if (context.getDeploymentType() == EnumeratedDeploymentTypes.APP_SYNC_PROCESS) {
                boolean isHttpUp = false;
                try {
                    isHttpUp = DeploymentHelper.checkHttpServiceStatus();
                } catch (InterruptedException e) {
                    // An interrupt from the status check is swallowed here and reported as a plain
                    // failure, without restoring the thread's interrupt flag.
                    return false;
                }
                if (!isHttpUp) {
                    // This flag lets the caller tell an http outage apart from a rejected config,
                    // since both return false.
                    context.put("IsHttpServiceFailure", true);
                    return false;
                }
            }
            SspRestCommunicator.getInstance().handlePutRequest(restRequest);
            if (null != restRequest.getResponse() && !restRequest.getResponse().isEmpty()) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    public static void setInterNodeMsgIdAndMasterNodeId(MessageType msg, DeploymentContext deploymentContext) {
        ClusteringMessage clusteringMsg = null;
        clusteringMsg = parseclusteringMessage(msg);
        deploymentContext.put("DC_INTER_NODE_MSG_ID", clusteringMsg.getInterNodeMsgId());
        deploymentContext.put("DC_MASTER_NODE_ID", msg.getFrom().getNodeId());
    }

    public static boolean waitForMaster(PhaseWaitNotify phaseWaitNotify, String phase, DeploymentContext context) {
        // The app sync process never waits for the active device, so it reports success straight
        // away.
        if (context.getDeploymentType() == EnumeratedDeploymentTypes.APP_SYNC_PROCESS)
            return true;
        boolean status = true;
        try {
            logger.info(phase + "Phase - Waiting for active device to take action");
            // This blocks with no timeout until the phase is notified. Only an interrupt ends the
            // wait early, and that returns false.
            phaseWaitNotify.holdTillDone();
            logger.info(phase + "Phase - Out of the infinite wait");
        } catch (InterruptedException e) {
            logger.error(phase + "Phase is interrupted", e);
            status = false;
        }
        return status;
    }

    public static void createPolicyRollbackFile(DeploymentContext context, DeploymentStatus deploymentStatus) {
        // The end timestamp starts at -1, which marks a rollback still in progress.
        // formRollbackDeploymentStatus parses both timestamps from the context, so both must be
        // stored before it is called.
        context.put("POLICY_ROLLBACK_START_TIMESTAMP", deploymentStatus.getTimestamp());
        context.put("POLICY_ROLLBACK_END_TIMESTAMP", -1);
        // The context is persisted before the status file is written, so the saved context already
        // holds the rollback start data.
        DeploymentContextDBHandler.getInstance().saveDeploymentContext(context);
        StateStore.getStateStoreInstance().savePolicyRollbackStatus(Constants.POLICY_ROLLBACK_STATUS_FILE, formRollbackDeploymentStatus(context, deploymentStatus));
    }

    public static RollbackDeploymentStatus formRollbackDeploymentStatus(DeploymentContext context, DeploymentStatus deploymentStatus) {
        RollbackDeploymentStatus rollbackDeploymentStatus = new RollbackDeploymentStatus(deploymentStatus);
        Map<String, String> applierInfoMap = context.getApplierInfoMap();
        DeploymentDbHandler deploymentDbHandler = null;
        try {
            // If the context has no applier info, it is loaded from the policy DB and cached back
            // into the context, but only when the DB returns a non-empty map.
            if (null == applierInfoMap || applierInfoMap.isEmpty()) {
                logger.info("Applyer info map is empty or null. Fetching applyer_version_info");
                deploymentDbHandler = new DeploymentDbHandler();
                deploymentDbHandler.connect(Util.relocate(context.getPolicyDbPath()));
                applierInfoMap = deploymentDbHandler.getApplyerVersionInfo();
                if (null != applierInfoMap && !applierInfoMap.isEmpty()) {
                    context.setApplierInfoMap(applierInfoMap);
                }
            }
            // If applierInfoMap is still null here, this throws a NullPointerException. The catch
            // logs it, and vdbInfo and the SRU checksum are left unset.
            String vdbInfo = "{ appVersion : " + applierInfoMap.get("app_version") + ", navlVersion : " + applierInfoMap.get("navl_version") + "}";
            rollbackDeploymentStatus.setVdbInfo(vdbInfo);
            rollbackDeploymentStatus.setSruCheckSum(applierInfoMap.get("sru_md5sum"));
        } catch (Exception exception) {
            logger.error("Error while fetching applyer_version_info", exception);
        } finally {
            if (null != deploymentDbHandler) {
                deploymentDbHandler.disconnect();
            }
        }
        // A transaction id cached in the context from an earlier read takes priority. Otherwise
        // the info file is read, and that read caches the id in the context. If the file cannot be
        // read, Long.MIN_VALUE is used.
        rollbackDeploymentStatus.setRollbackTransactionId((null != context.get("POLICY_ROLLBACK_TRANSACTION_ID_FROM_INFO_FILE") ? ((Long) context.get("POLICY_ROLLBACK_TRANSACTION_ID_FROM_INFO_FILE")).longValue()
                : DeploymentHelper.getTransactionIdForPolicyRollbackFromBundledFile(context)));
        rollbackDeploymentStatus.setRollbackStatus(rollbackDeploymentStatus.getStatus());
        rollbackDeploymentStatus.setRollbackStartTimestamp(Long.parseLong(String.valueOf(context.get("POLICY_ROLLBACK_START_TIMESTAMP"))));
        rollbackDeploymentStatus.setRollbackEndTimestamp(Long.parseLong(String.valueOf(context.get("POLICY_ROLLBACK_END_TIMESTAMP"))));
        // The last transaction id comes from the latest deployment context that is not a policy
        // rollback.
        rollbackDeploymentStatus.setRollbackLastTransactionId(DeploymentContextDBHandler.getInstance().fetchLatestNonPolicyRollbackDeploymentContext().getTransactionId());
        return rollbackDeploymentStatus;
    }

    /**
     * Builds one CLI that removes the named unit from the cluster. Merge mode with errors set to
     * continue keeps the rest of the config running if that CLI fails.
     */
    public static MessageType createNodeExpulsionRequest(String unitName) {
        String CONTINUE = "continue";
        String MERGE = "merge";
        String LINA_CONFIGURATION_REQ_MESSAGE = "CONFIG_XML_REQUEST";

        ConfigDataType configDataType = new ConfigDataType();

        ArrayList<CliType> list = new ArrayList<CliType>();
        CliType obj = new CliType();

        obj.setId(Integer.toString(0));
        obj.setString("cluster remove unit " + unitName);

        list.add(obj);
        configDataType.setCliList(list);
        configDataType.setConfigAction(MERGE);
        configDataType.setErrors(CONTINUE);
        MessageType configurationMsg = new MessageType();
        String configDataContent = JibxXMLUtility.marshallMessage(configDataType);
        configurationMsg.setContent(configDataContent);
        configurationMsg.setName(LINA_CONFIGURATION_REQ_MESSAGE);
        return configurationMsg;
    }

    public static void appendDetailsOfNonRespondingSlavesToDeploymentStatus(Map<Integer, ClusteringMessage> successClusterAppConfApplyResponseNodes, Map<Integer, ClusteringMessage> failureClusterResponseNodes, DeploymentContext deploymentContext) {
        Set<Integer> successNodeIds = successClusterAppConfApplyResponseNodes.keySet();
        Set<Integer> failedNodeIds = failureClusterResponseNodes.keySet();
        HashMap<Integer, NodeDetails> nodeIdToDetailsMap = NodeDetailsDBHandler.getInstance().fetchSlaveNodeIdToDetailsMap();
        Set<Integer> slaveNodeIdSet = nodeIdToDetailsMap.keySet();
        // This changes the key set of the map just fetched, which also removes those entries from
        // nodeIdToDetailsMap. What is left are the slaves that sent neither a success nor a
        // failure response. Each of them gets a timeout line appended to the deployment status
        // log.
        slaveNodeIdSet.removeAll(successNodeIds);
        slaveNodeIdSet.removeAll(failedNodeIds);

        for (int nodeId : slaveNodeIdSet) {
            NodeDetails nodeDetails = nodeIdToDetailsMap.get(nodeId);
            String unitName = nodeDetails.getNodeName();
            DeploymentStatus deploymentStatusMsg = deploymentContext.getDeploymentStatusMsg();
            deploymentStatusMsg.appendLog("Cluster hold timeout because of " + unitName + " not sending any response");
        }
    }

    public static void updateNodeDetailsTblFromHeartbeatMsg(MessageType msg) {
        ClusteringMessage clusteringMsg = DeploymentHelper.parseclusteringMessage(msg);
        int nodeId = msg.getFrom().getNodeId();
        String deviceVer = clusteringMsg.getDeviceSoftwareVersion();
        logger.debug("Device version retrieved from " + msg.getName() + " is " + deviceVer);
        NodeDetailsDBHandler.getInstance().updateFromHearbeat(nodeId, deviceVer);
    }

    public static long getTransactionIdForPolicyRollbackFromBundledFile(DeploymentContext context) {
        // Long.MIN_VALUE is returned whenever the info file is missing, unreadable, or has no
        // parsable TRANSACTION_ID. In that case nothing is cached in the context.
        long transactionId = Long.MIN_VALUE;
        ObjectMapper mapper = new ObjectMapper();
        Map<String, String> policyRollbackInfoMap;
        try {
            policyRollbackInfoMap = mapper.readValue(new File(Constants.POLICY_ROLLBACK_INFO_FILE_PATH), new TypeReference<Map<String, String>>() {
            });
            transactionId = Long.parseLong(policyRollbackInfoMap.get("TRANSACTION_ID"));
            logger.debug("Policy Rollback Transaction Id read from file: " + transactionId);
            context.put("POLICY_ROLLBACK_TRANSACTION_ID_FROM_INFO_FILE", transactionId);
        } catch (Exception e) {
            logger.error("Exception while reading file " + Constants.POLICY_ROLLBACK_INFO_FILE_PATH + " for policy rollback. ", e);
        }
        return transactionId;
    }

    public static String sendConfiguration(List<String> cli, boolean purgeHitCount, DeploymentContext deploymentContext) throws Exception {
        try {
            MessageType configurationMsg = LinaHelper.prepareConfigurationMsg(cli, purgeHitCount);
            deploymentContext.put("CONFIG_XML", configurationMsg);
            CdMessageHandler cdMessageHandler = CdMessageTypes.LINA_CONFIGURATION_REQ_MESSAGE.getCdMessageHandler();
            // Waits for the config XML response using a limit of 1800 passed to the handler. Every
            // exception is logged and rethrown unchanged.
            Map<String, Object> configXMLResponseMap = cdMessageHandler.sendCommandAndGetResponse(deploymentContext, 1800);
            MessageType messageType = (MessageType) configXMLResponseMap.get("CONFIG_XML_RESPONSE");
            return handleConfigResponse(deploymentContext, messageType);
        } catch (MessageHandlerException mhe) {
            logger.error("Exception occurred in sendConfiguration due to", mhe);
            throw mhe;
        } catch (InterruptedException ie) {
            logger.error("Exception occured in sendConfiguration due to ", ie);
            throw ie;
        } catch (Exception e) {
            logger.error("Exception occurred in sendConfiguration due to ", e);
            throw e;
        }
    }

    /**
     * Checks whether the disabled event (S2) was received during node auto rejoin, by reading back
     * the node auto rejoin state.
     *
     * @return true if disabled event was received during node auto rejoin
     */
    public static boolean isDisabledDuringAutoNodeRejoin() {
        logger.info("Checking if disabled-event(S2) is received during a AutoNodeRejoin");
        NodeAutoRejoinState stateFile = StateStore.getStateStoreInstance().loadNodeAutoRejoinState();
        // A disabled event during rejoin is detected only when a retry is already under way and
        // the saved state still marks the cluster as enabled.
        if(stateFile != null && stateFile.getCurrentRetry()>0 && stateFile.isClusterEnabled()) {
            return true;
        }
        logger.info("Disabled event(S2) was NOT received as part of AutoNodeRejoin");
        return false;
    }

    /**
     * Reads node auto rejoin state file and schedules retry of trigger auto rejoin
     */
    public static void processDisabledDuringAutoNodeRejoin() {
        boolean isRestart = false;
        boolean isClusterEnabled = false;
        // This assumes a saved state exists, so it should only follow a true result from
        // isDisabledDuringAutoNodeRejoin. A missing state causes a NullPointerException here.
        NodeAutoRejoinState stateFile = StateStore.getStateStoreInstance().loadNodeAutoRejoinState();
        logger.info("Disabled event(S2) was received as part of AutoNodeRejoin, try:" + stateFile.getCurrentRetry());
        if(stateFile.getCurrentRetry()<stateFile.getMaxRetryCount()) {
            logger.info("AutoNodeRejoin attempt=" + stateFile.getCurrentRetry() + " - Max retries=" + stateFile.getMaxRetryCount()
                    + " not exhausted. Will retry again");
            int newReattemptCount = stateFile.getCurrentRetry()+1;
            // Restart and cluster-enabled are cleared in the saved state before the next attempt
            // is scheduled. The next attempt therefore starts from a clean state.
            stateFile.setRestart(isRestart);
            stateFile.setClusterEnabled(isClusterEnabled);
            StateStore.getStateStoreInstance().saveNodeAutoRejoinState(stateFile);
            logger.info("Rescheduling auto rejoin on current slave node after " + stateFile.getRetryWaitTime() + " sec, try:"
                            + newReattemptCount+", isRestart="+isRestart);
            RegistryUtil.getInstance().scheduleNodeAutoRejoin(stateFile.getMaxRetryCount(),
                    stateFile.getRetryWaitTime(), newReattemptCount, isRestart, isClusterEnabled);
        }
        else {
            logger.info("AutoNodeRejoin attempts exhausted. Not retrying anymore");
            // Once the retries are used up, the state file is removed, so later checks see no
            // rejoin in progress.
            StateStore.getStateStoreInstance().deleteNodeAutoRejoinState();
        }
    }

    /**
     * Cancels further node auto rejoin retries when a rejoin is running but has not enabled the cluster.
     * @param msg Incoming message from master
     */
    public static void checkAndCancelNodeAutoRejoinJob(MessageType msg) {
        NodeAutoRejoinState stateFile = StateStore.getStateStoreInstance().loadNodeAutoRejoinState();
        // Retries are cancelled only while attempts remain and the rejoin has not yet enabled the
        // cluster.
        if(stateFile != null && stateFile.getCurrentRetry()<stateFile.getMaxRetryCount()
                && !stateFile.isClusterEnabled()) {
            logger.info("When AutoNodeRejoin was running, got "+ msg.getName() +
                    " with Dtype=AppSync from Master. But cluster was not enabled as part of AutoNodeRejoin. Hence, stopping further AutoNodeRejoin retries");
            RegistryUtil.getInstance().cancelNodeAutoRejoin(true);
        }
    }

    /**
     * Checks whether a heartbeat received on the standby carries a session id different from the
     * one stored in the deployment context.
     * @param msg received message
     * @param context current deployment context
     * @return true if the current deploy/node join should be aborted
     */
    public static boolean checkSessionMismatchOnStandby(MessageType msg, DeploymentContext context) {
        // Any message other than a register heartbeat never aborts. A null msg passes this check
        // and is parsed further down.
        if (msg != null && !"Cluster-Register-Heartbeat".equalsIgnoreCase(msg.getName()) ) {
            return false;
        }
        if (context != null && (context.getDeploymentStatus().equalsIgnoreCase(DeploymentStatus.Status.INPROGRESS.toString()))) {
            EnumeratedDeploymentModes dMode = context.getDeploymentMode();
            if (dMode == EnumeratedDeploymentModes.HA_STANDBY) {
                ClusteringMessage clusteringMsg = DeploymentHelper.parseclusteringMessage(msg);
                Long sessionIdFromMessage = clusteringMsg.getSessionId();
                // A heartbeat with no session id, or a context with no stored id, is treated as
                // coming from an older active node. In that case the deploy continues instead of
                // aborting.
                if (sessionIdFromMessage != null && (context.containsKey("SESSION_ID"))) {
                    Long sessionIdFromContext = (Long) context.get("SESSION_ID");
                    logger.info(String.format("Comparing heartbeat Message [ sessionId %s], Store [ sessionId %s]",
                            sessionIdFromMessage, sessionIdFromContext));
                    // Only a session id that is present and different aborts the in-progress
                    // standby deploy or node join.
                    if (sessionIdFromMessage.equals(sessionIdFromContext)) {
                        return false;
                    } else {
                        logger.info("Aborting current deploy/node join as heartbeat with new sessionId has been received");
                        return true;
                    }
                } else {
                    logger.info("Heartbeat received from an old version control/active node. Aborting current deploy/node join");
                    return false;
                }
            }
        }
        return false;
    }


    /**
     * Checks whether the peer node (master/slave) supports a particular feature
     * @param peerNodeId - Node id of the peer device
     * @param feature - Feature to check for support on peer
     * @return TRUE if peer node supports the feature, FALSE otherwise
     */
    public static boolean checkFeatureSupportOnPeer(int peerNodeId, String feature) {
        String peerSwVersion;
        NodeDetails peerNodeDetails;
        // Node id 254 stands for all slave nodes
        if(peerNodeId == 254) {
            boolean allNodesSupport = false;
            List<NodeDetails> nodeDetailsList = NodeDetailsDBHandler.getInstance().fetchNodeDetails();
            for (ListIterator<NodeDetails> iterator = nodeDetailsList.listIterator(); iterator.hasNext(); ) {
                allNodesSupport = true;
                peerSwVersion = iterator.next().getDeviceVersion();
                if(peerSwVersion == null || !StringUtils.isFeatureSupported(feature, peerSwVersion)) {
                    logger.info("Disabling " + feature + " as peer has version " + peerSwVersion);
                    allNodesSupport = false;
                    break;
                }
            }
            if(allNodesSupport) {
                logger.debug("All slave nodes support" + feature + " in clustering-msg");
                return true;
            }
            return false;
        }
        // Otherwise check the single peer node
        peerNodeDetails = NodeDetailsDBHandler.getInstance().fetchNodeDetailsById(peerNodeId);
        // Support requires a stored row with a known version that supports the feature. An unknown
        // node or a null version both give false.
        if(peerNodeDetails != null) {
            peerSwVersion = peerNodeDetails.getDeviceVersion();
            if (peerSwVersion != null && StringUtils.isFeatureSupported(feature, peerSwVersion)) {
                logger.debug("Peer node supports " + feature + " in clustering-msg");
                return true;
            }
            logger.info("Disabling "+feature+" as peer version details not present in DB " + peerNodeId);
            return false;
        }
        logger.info("Disabling "+feature+" as peer details not present in DB " + peerNodeId);
        return false;
    }
}
