/*
 * Drives the cluster step that announces a deployment to the other nodes and copies its app zip
 * file to them. These methods act as state machine actions, and each one ends by putting a
 * ResponseTrigger on the shared queue or by sending a request to LINA. doIt saves the incoming map
 * and starts the configuration sequence on LINA. The later callbacks for delivery confirmation,
 * delivery failure, file copy failure and hold, abort or timeout read that saved map, so doIt must
 * run before them. The next trigger is chosen by whether an HA setup (node rejoin) is in progress,
 * by the deployment type and, on some paths, by Util.isKP().
 */
package com.cisco.ngfw.configdispatcher.actions;

import com.cisco.ngfw.configdispatcher.enums.EnumeratedDeploymentModes;
import com.cisco.ngfw.configdispatcher.enums.EnumeratedDeploymentTypes;
import com.cisco.ngfw.configdispatcher.enums.EnumeratedTrigger;
import com.cisco.ngfw.configdispatcher.interfaces.AppCommunicatorInterface;
import com.cisco.ngfw.configdispatcher.interfaces.CcmCommunicatorInterface;
import com.cisco.ngfw.configdispatcher.interfaces.LinaCommunicatorInterface;
import com.cisco.ngfw.configdispatcher.states.ClusteringDeploymentGlobalVars;
import com.cisco.ngfw.configdispatcher.states.DeploymentInfo;
import com.cisco.ngfw.configdispatcher.triggers.FsmTriggerSingletonFactory;
import com.cisco.ngfw.configdispatcher.triggers.HashMapStringWrapper;
import com.cisco.ngfw.configdispatcher.triggers.ResponseTrigger;
import com.cisco.ngfw.configdispatcher.triggers.StringPair;
import com.cisco.ngfw.configdispatcher.utils.HelperUtils;
import com.cisco.ngfw.messages.ClusterSspDeployInfo;
import com.cisco.ngfw.messages.DeploymentStatus;
import com.cisco.ngfw.messages.StartDeployment;
import com.cisco.ngfw.utils.Util;
import com.github.oxo42.stateless4j.delegates.Action1;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingDeque;

import org.apache.log4j.Logger;

public class ClusterStartAndReplicateNotificationActions extends CommunicatorAwareAction
        implements Action1<HashMapStringWrapper> {

    private static final Logger logger =
            Logger.getLogger(ClusterStartAndReplicateNotificationActions.class);
    /**
     * Map handed to doIt and kept for the later callbacks; it supplies ZIP_PATH and the fields
     * rebuilt into a StartDeployment. It stays null until doIt runs, and the callbacks other than
     * handleClusterHoldAbortAndTimeouts dereference it without a null check.
     */
    protected HashMapStringWrapper infoFromPrevState;
    public static final String MSG_RECEIVED_TIMESTAMP_ON_CD = "messageReceivedTimestampOnCD";

    public ClusterStartAndReplicateNotificationActions(LinaCommunicatorInterface lc,
            CcmCommunicatorInterface ccmC, AppCommunicatorInterface appCommunicator,
            BlockingDeque<ResponseTrigger> fsmQ) {
        super(lc, ccmC, appCommunicator, fsmQ);
    }

    @Override
    public void doIt(HashMapStringWrapper infoFromPrevState) {
        Map<String, String> data = infoFromPrevState.getMap();
        this.infoFromPrevState = infoFromPrevState;

        // The sequence starts only when ZIP_PATH is present with a non-null value; otherwise doIt
        // only stores the map, and nothing is sent to LINA from here.
        if (data.containsKey("ZIP_PATH")
                && (data.get("ZIP_PATH") != null)) {
            logger.debug(
                    "ZIPPED file path = " + data.get("ZIP_PATH"));
            getLinaCommunicator().startConfigurationSequence();
        }
    }

    /*
     * Records the delivery confirmation and asks LINA to copy the app zip file to the
     * standby/slave units.
     */
    public void doFileCopyToSlaveNodes(StringPair data) {
        String totalNodeCount = data.getFirst();
        String messageId = data.getSecond();
        // The unicast lookup uses the message id, and its result is stored in DeploymentInfo
        // together with the node count.
        boolean isMessageUnicast = getLinaCommunicator().isMessageUnicast(messageId);
        DeploymentInfo.getDeploymentInfo().setNodeCountFromClusterMsgDeliveryMessage(totalNodeCount,
                isMessageUnicast);

        // The request id is recorded from the same count and id before the copy request is sent.
        setRequestIdFromMsgDeliveryConfirmation(totalNodeCount, messageId);
        logger.debug("Starting file copy request for standby/slave units");
        // This flag is raised before the copy request goes out, so it is already set when any copy
        // response is handled.
        ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars()
                .setClusterDeploymentEndNotificationNeededFromActiveAppRollbackStateFlag(true);
        // This uses the ZIP_PATH saved by doIt; if doIt never ran, infoFromPrevState is null and
        // this line throws NullPointerException.
        getLinaCommunicator()
                .sendFileCopyRequest(infoFromPrevState.getMap().get("ZIP_PATH"));
    }

    public void handleClusterFileReplicationFailure(HashMapStringWrapper data) {

        // set file-copy-status to false
        ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars()
                .setFileCopyStatus(false);

        if (!DeploymentInfo.getDeploymentInfo().isHaSetupInProgress()) {
            // normal deployment
            StartDeployment msg = StartDeployment.convertFromMap(infoFromPrevState.getMap());
            EnumeratedDeploymentTypes deployType = HelperUtils.getDeploymentType(msg);
            logger.debug("handleClusterFileReplicationFailure : Deploy type is : " + deployType);
            /*
             * File copy failed because the peer node is not reachable, so the SSP deployment
             * is rolled back on the master/active node.
             */
            if (Util.isKP() && (deployType == EnumeratedDeploymentTypes.SSP_ONLY_DEPLOY)) {
                logger.info(
                        "Got File-Copy-Response status as Failure as the StandBy or Peer node is not reachable,"
                                + " So perform SSP rollback on Active/Master node for the transactionid : "
                                + msg.getTransactionId());
                ClusterSspDeployInfo clusterSspInfo = new ClusterSspDeployInfo(
                        msg.getTransactionId(), ClusterSspDeployInfo.ClusterSspDeployStatus.FAILED);
                insertResponseTriggerIntoQ(new ResponseTrigger(FsmTriggerSingletonFactory
                        .getTrigger(EnumeratedTrigger.CLUSTER_SSP_DEPLOY_FAILURE), String.class,
                        clusterSspInfo.toJson()));
            } else if ((DeploymentInfo.getDeploymentInfo()
                    .getDeploymentMode() == EnumeratedDeploymentModes.HA_ACTIVE)
                    && (deployType == EnumeratedDeploymentTypes.NORMAL_DEPLOYMENT)) {
                logger.info(
                        "Got File-Copy-Response status as Failure as the StandBy or Peer node is not reachable,"
                                + " So perform App rollback on Active node for the transactionid : "
                                + msg.getTransactionId());
                DeploymentStatus dData = new DeploymentStatus();
                dData.setStatus(DeploymentStatus.Status.FAILURE);
                dData.setLog(
                        "Failed copying deployment information to standby device. Verify connectivity between the 2 FTDs over the HA link using pings."
                                + " Check for rsync service status, memory, CPU and memory block over utilization.");
                dData.setLinaOutput("");
                dData.setTransactionId(msg.getTransactionId());
                insertResponseTriggerIntoQ(new ResponseTrigger(
                        FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.ROLLBACK_APP),
                        DeploymentStatus.class, dData));
            } else {
                // This covers, for example, a normal deployment on a unit whose mode is not
                // HA_ACTIVE, so config apply on this node proceeds despite the failed copy.
                gotoNextState();
            }
        } else {
            // Node rejoin case
            logger.info(
                    "Node rejoin case, So sending App Sync Done Failure to LINA in case of File-Copy-Failure");
            // On the rejoin path, a failure message is stored and LINA is sent sync done with code
            // 2 and this node's id. The sequence then ends with an empty deployment status instead
            // of applying config.
            ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars()
                    .setAppConfFailureMsg("Cluster file copy failed ");
            getLinaCommunicator().sendClusterAppSyncDone(2,
                    DeploymentInfo.getDeploymentInfo().getNodeId());
            // End the config sequence for the rejoin case
            ResponseTrigger trigger = getTriggerForGoingToEndConfigSeqState(
                    HelperUtils.getEmptyDeploymentStatus());
            insertResponseTriggerIntoQ(trigger);

        }
    }

    /**
     * The status is flattened with convertToMap and copied into a fresh HashMap, because the end
     * notification trigger carries its argument as a HashMapStringWrapper.
     */
    public ResponseTrigger getTriggerForGoingToEndConfigSeqState(DeploymentStatus deployStatus) {
        HashMap<String, String> mapData = new HashMap<String, String>();
        mapData.putAll(deployStatus.convertToMap());
        return new ResponseTrigger(
                FsmTriggerSingletonFactory
                        .getTrigger(EnumeratedTrigger.CLUSTER_DEPLOYMENT_END_NOTIFICATION),
                HashMapStringWrapper.class, new HashMapStringWrapper(mapData));
    }

    /**
     * Outside HA setup, SSP_ONLY_DEPLOY goes to the cluster SSP deploy trigger and any other type
     * goes to APPLY_APP_CONFIGURATION, both carrying the StartDeployment rebuilt from the saved
     * map. During HA setup (rejoin), the cluster app config apply trigger is used instead.
     */
    public void gotoNextState() {

        ResponseTrigger trigger;
        // The message is rebuilt even on the rejoin path, where it is not used, so the saved map
        // must be set on both paths.
        StartDeployment msg = StartDeployment.convertFromMap(infoFromPrevState.getMap());
        if (!DeploymentInfo.getDeploymentInfo().isHaSetupInProgress()) {
            // normal deployment
            EnumeratedDeploymentTypes deployType = EnumeratedDeploymentTypes.NORMAL_DEPLOYMENT;
            deployType = HelperUtils.getDeploymentType(msg);
            logger.debug("Deploy type is : " + deployType);
            if (deployType == EnumeratedDeploymentTypes.SSP_ONLY_DEPLOY) {
                trigger = getTriggerForGoingToClusterSspConfigApplication(msg);
            } else {
                trigger = getTriggerForGoingToAppConfigApplication(msg);
            }
        } else {
            // app sync due to rejoin.
            trigger = getTriggerForGoingToClusterAppConfigApplication();
        }
        insertResponseTriggerIntoQ(trigger);
    }

    public ResponseTrigger getTriggerForGoingToClusterSspConfigApplication(StartDeployment msg) {
        return new ResponseTrigger(
                FsmTriggerSingletonFactory
                        .getTrigger(EnumeratedTrigger.CLUSTER_SSP_DEPLOY_TRIGGER),
                StartDeployment.class, msg);
    }

    /**
     * On KP, the trigger carries two strings: the zip path and the transaction id as text. If isKP
     * or the message rebuild throws, the error is logged and the plain
     * CLUSTER_APP_CONFIG_APPLY_TRIGGER with only the zip path is returned. The zip path comes from
     * ClusteringDeploymentGlobalVars, not from ZIP_PATH in the saved map.
     */
    public ResponseTrigger getTriggerForGoingToClusterAppConfigApplication() {
        try {
            if (Util.isKP()) {
                StartDeployment msg = StartDeployment.convertFromMap(infoFromPrevState.getMap());
                return new ResponseTrigger(
                        FsmTriggerSingletonFactory
                                .getTrigger(EnumeratedTrigger.CLUSTER_APP_CONFIG_APPLY_TRIGGER_FOR_KP),
                        String.class,
                        ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars()
                                .getZipFilePath(),
                        String.class, String.valueOf(msg.getTransactionId()));
            }
        } catch (Exception e) {
            logger.error("Error while getting device model");
        }
        return new ResponseTrigger(
                FsmTriggerSingletonFactory
                        .getTrigger(EnumeratedTrigger.CLUSTER_APP_CONFIG_APPLY_TRIGGER),
                String.class,
                ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars().getZipFilePath());
    }

    public ResponseTrigger getTriggerForGoingToAppConfigApplication(StartDeployment msg) {
        return new ResponseTrigger(
                FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.APPLY_APP_CONFIGURATION),
                StartDeployment.class, msg);
    }

    /**
     * The failed request is removed from the pending message map before the count is parsed. The
     * count must be a decimal integer, or Integer.parseInt throws NumberFormatException before any
     * trigger is queued.
     */
    public void handleMessageDeliveryFailure(StringPair data) {
        String totalNodeCount = data.getFirst();
        String messageId = data.getSecond();
        String deploymentType = DeploymentInfo.getDeploymentInfo().getDeploymentType();
        removeRequestFromMsgMapOnClusterMsgDeliveryFailure(totalNodeCount, messageId);
        ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars()
                .setNodeCountFromMessageDeliveryFailure(Integer.parseInt(totalNodeCount));

        // The null test comes first, so valueOf is never called on null. A non-null name that
        // matches no constant makes valueOf throw IllegalArgumentException, which is not caught in
        // this condition.
        if ((deploymentType == null)
                || DeploymentInfo.getDeploymentInfo().isHaSetupInProgress()
                || (EnumeratedDeploymentTypes.valueOf(deploymentType) == EnumeratedDeploymentTypes.BECOME_STAND_ALONE)) {

            ResponseTrigger trigger;
            // BECOME_STAND_ALONE ends the sequence with a FAILURE status carrying the explanation
            // text, while a null type or a rejoin ends it with an empty status.
            if (deploymentType != null && (EnumeratedDeploymentTypes
                    .valueOf(deploymentType) == EnumeratedDeploymentTypes.BECOME_STAND_ALONE)) {
                DeploymentStatus dData = HelperUtils.getDeploymentStatusForUM(
                        "Primary device not able to reach Secondary device. Cluster Message Delivery failure for startConfigSequenceMessage; "
                                + "Skipping all config apply process and sending FAILURE deployment status to FMC; "
                                + "User can use BECOME_STAND_ALONE_FORCE to make this device to BECOME_STAND_ALONE mode",
                        DeploymentStatus.Status.FAILURE);
                trigger = getTriggerForGoingToEndConfigSeqState(dData);
            } else {
                logger.error(
                        "Cluster Message Delivery failure for startConfigSequenceMessage during AppSync/NewNode join process; Skipping AppSync/NewNode join process");
                trigger = getTriggerForGoingToEndConfigSeqState(HelperUtils.getEmptyDeploymentStatus());
            }
            insertResponseTriggerIntoQ(trigger);
        } else { // For normal deployment
            logger.error(
                    "Cluster Message Delivery failure for startConfigSequenceMessage; Slave/Standby Units config apply will be skipped."
                            + " Only Master's/Active's Device configs will be applied");
            // A normal deployment continues on this node alone: a KP SSP-only deploy reports
            // SUCCESS through CLUSTER_SSP_DEPLOY_SUCCESS, and anything else goes through
            // gotoNextState. An exception here is only logged, and then this call queues no
            // trigger.
            try {
                StartDeployment msg = StartDeployment.convertFromMap(infoFromPrevState.getMap());
                EnumeratedDeploymentTypes deployType = EnumeratedDeploymentTypes.NORMAL_DEPLOYMENT;
                deployType = HelperUtils.getDeploymentType(msg);
                if (Util.isKP() && (deployType == EnumeratedDeploymentTypes.SSP_ONLY_DEPLOY)) {
                    logger.debug(
                            "As the StandBy or Peer node is not reachable, Sending Success deployment status from Active/Master node for the transactionid : "
                                    + msg.getTransactionId());
                    ClusterSspDeployInfo clusterSspInfo = new ClusterSspDeployInfo(
                            msg.getTransactionId(),
                            ClusterSspDeployInfo.ClusterSspDeployStatus.SUCCESS);
                    insertResponseTriggerIntoQ(new ResponseTrigger(FsmTriggerSingletonFactory
                            .getTrigger(EnumeratedTrigger.CLUSTER_SSP_DEPLOY_SUCCESS),
                            String.class, clusterSspInfo.toJson()));
                } else {
                    gotoNextState();
                }
            } catch (Exception ex) {
                logger.error("Exception : " + ex);
            }
        }
    }

    /**
     * The StartDeployment is rebuilt only if doIt has stored a map; otherwise null is passed to
     * the inherited two-argument overload.
     */
    public void handleClusterHoldAbortAndTimeouts(String message) {
        StartDeployment msg = null;
        if (null != infoFromPrevState) {
            msg = StartDeployment.convertFromMap(infoFromPrevState.getMap());
        }
        handleClusterHoldAbortAndTimeouts(message, msg);
    }
}
