/*
 * Handles the events a cluster slave or HA standby gets while it waits for LINA to apply
 * configuration. Each handler turns an event into a ResponseTrigger on the shared deque (app
 * rollback, finalize or clean state) or calls LINA directly. State is shared through the
 * ClusteringDeploymentGlobalVars singleton (master node id, slave policy bundle path, status
 * flags) and through the startup checksum kept by the superclass. When the master leaves,
 * handlePeerNodeLeave asks LINA for checksums. matchStartingChecksumWithRunningChecksum then
 * checks a map of those checksums against the stored startup checksum.
 */
package com.cisco.ngfw.configdispatcher.actions;

import com.cisco.ngfw.configdispatcher.deploymentdb.DeploymentDbHandler;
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
import com.cisco.ngfw.configdispatcher.utils.StringUtils;
import com.cisco.ngfw.utils.Util;

import java.util.Arrays;
import java.util.concurrent.BlockingDeque;

import org.apache.log4j.Logger;

/**
 * Takes startup-checksum storage (getStartupCheckSum, handleStartupCheckSumResponse) and the
 * message-map helpers from its superclasses, so those values live across handler calls on the same
 * instance.
 */
public class ClusterSlaveWaitForLinaConfigApplyActions extends
        ChecksumHandler {

    private static Logger logger = Logger
            .getLogger(ClusterSlaveWaitForLinaConfigApplyActions.class);

    public ClusterSlaveWaitForLinaConfigApplyActions(
            LinaCommunicatorInterface linaCommunicator,
            CcmCommunicatorInterface ccmCommunicator,
            AppCommunicatorInterface appCommunicator,
            BlockingDeque<ResponseTrigger> deque) {
        super(linaCommunicator, ccmCommunicator, appCommunicator, deque);
    }

    /**
     * Sends the app configuration apply response to the Cluster Master node.
     * The response always reports success.
     */
    public void sendClusterSlaveAppConfigNotification() {
        logger.debug("Sending master node the result of app config application, Application was successful");
        getLinaCommunicator().sendClusterSlaveAppConfigApplyResponse(true);
    }

    /**
     * The pair carries the node id first and the message id second. The inherited helper records
     * the delivery, and no trigger is queued, so the state machine stays where it is.
     */
    public void handleClusterMessageDeliveryConfirmation(StringPair sp) {
        String nodeId = sp.getFirst();
        String msgId = sp.getSecond();
        setRequestIdFromMsgDeliveryConfirmation(nodeId, msgId);
        logger.debug("Receiving cluster message delivery notification for nodeId"
                + nodeId);
    }

    /**
     * Here the pair's first element is a node count, not a node id. After the pending request is
     * dropped, a rollback trigger is queued, so a failed delivery always leads to app rollback,
     * using the slave's policy bundle path from the global vars.
     */
    public void handleClusterMsgDeliveryFailureMessage(StringPair sp) {
        String nodeCount = sp.getFirst();
        String msgId = sp.getSecond();
        removeRequestFromMsgMapOnClusterMsgDeliveryFailure(nodeCount, msgId);
        logger.error("Cluster Message Delivery Failure; Issue with LINA Cluster or HA setup; configuration is unstable at this point");

        insertResponseTriggerIntoQ(new ResponseTrigger(FsmTriggerSingletonFactory
                .getTrigger(EnumeratedTrigger.CLUSTER_SLAVE_MOVETO_APP_ROLLBACK), String.class,
                ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars()
                        .getPolicyBundlePathInSlave()));

    }

    /**
     * The flag is set before the clean-state trigger is queued, so it is already true when that
     * trigger is taken from the deque.
     */
    public void handleEndDeploymentNotificationFromActive() {
        ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars()
                .setIsSomethingFailedOnActiveDuringDeploymentAndReceivedEndConfigSequenceOnStandby(true);
        logger.error("Something Failed in Active/Master Node; HA pair configuration will be unstable. Moving to Clean State");
        insertResponseTriggerIntoQ(HelperUtils
                .getGotoCleanStateTrigger());
    }

    /**
     * Same rollback trigger as the delivery-failure path, but the archive path comes from the
     * request, not from the global vars.
     */
    public void handleClusterSlaveRollbackAppRequest(String ArchiveFilePath) {
        insertResponseTriggerIntoQ(new ResponseTrigger(FsmTriggerSingletonFactory
                .getTrigger(EnumeratedTrigger.CLUSTER_SLAVE_MOVETO_APP_ROLLBACK), String.class,
                ArchiveFilePath));
    }

    public void handlePeerNodeLeave(String nodeIdAsString) {
        // A non-numeric id throws NumberFormatException, which is not caught here.
        int nodeId = Integer.parseInt(nodeIdAsString);
        // Only the master's departure changes anything; any other node leaving is just logged.
        if (nodeId == ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars()
                .getMasterNodeId()) {
            // The master is cleared before the checksum request goes out, so no master is recorded
            // while the reply is pending.
            ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars()
                    .setNoActiveMaster();
            // the master has left; request the current startup and running checksums
            getLinaCommunicator().getCurrentStartupAndRunningChecksum();

        } else {
            logger.trace("NodeId received = " + nodeIdAsString + " NodeId from ClusteringInfo:"
                    + ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars()
                    .getMasterNodeId());
        }
    }

    /**
     * Both checksums are read from the map under the CLI command strings used as keys. For
     * example, old startup "A", new startup "B" and running "B" queues the finalize trigger with
     * this node's id. New startup "A" equal to the old one goes to clean state even if running
     * matches, as does any startup/running mismatch.
     */
    public void matchStartingChecksumWithRunningChecksum(HashMapStringWrapper wrapper) {
        String startupChecksum = StringUtils.sanitize((String) wrapper.getMap().get("show startup-config"));
        String runningChecksum = StringUtils.sanitize((String) wrapper.getMap().get("show checksum"));
        // This must be read before the next call overwrites the stored startup checksum, or the
        // "changed" test would always compare the new value with itself.
        String prevStartupChecksum = getStartupCheckSum();
        //Store the updated startup checksum.
        handleStartupCheckSumResponse(wrapper);
        logger.trace("New SC=" + startupChecksum + " New RC=" + runningChecksum + " Old SC=" + prevStartupChecksum);

        // if startup and running config checksum match AND the startup config
        // checksum differs from the previously stored one
        if (startupChecksum.equals(runningChecksum) && !(prevStartupChecksum.equals(startupChecksum))) {
            insertResponseTriggerIntoQ(new ResponseTrigger(FsmTriggerSingletonFactory
                    .getTrigger(EnumeratedTrigger.CLUSTER_SLAVE_APP_CONFIG_FINALIZE_TRIGGER), String.class,
                    String.valueOf(DeploymentInfo.getDeploymentInfo().getNodeId())));
        } else {
            // This branch covers two cases: a startup/running mismatch and an unchanged startup
            // checksum. Neither triggers a LINA or Snort rollback.
            logger.info(
                    "Going to clean state(avoiding lina and snort rollback) even running checksum and starting checksum did not match");
            insertResponseTriggerIntoQ(HelperUtils
                    .getGotoCleanStateTrigger());
        }
    }

    public void haClearFailoverOnStandby() {
        logger.debug("Sending Lina Clear Failover Commands");
        // A null result skips the database lookup, and LINA is asked to clear failover with a null
        // CLI array.
        String breakDeploymentDB = getAppCommunicator().handleArchiveDeploymentDb();
        String[] postBreakClis = null;
        if (breakDeploymentDB != null) {
            breakDeploymentDB = Util.relocate(breakDeploymentDB);
            try {
                DeploymentDbHandler dbHandler = new DeploymentDbHandler();
                // If the connection fails, postBreakClis stays null and only the default
                // clear-failover commands are sent.
                boolean isConnected = dbHandler.connect(breakDeploymentDB);
                if (isConnected) {
                    postBreakClis = dbHandler.getPostBreakCliOnStandby();
                    logger.debug("Additional postBreak CLI in breeakDeploymentDB "
                            + Arrays.toString(postBreakClis));
                }
            } catch (Exception ex) {
                // Exceptions are caught so the clear-failover call below still runs. A
                // missing-database message is logged without a stack trace, and anything else is
                // logged with one.
                String msg = ex.getMessage();
                if (msg != null && msg.contains("SQL error or missing database")) {
                    logger.error("postBreakCli exception is " + msg);
                } else {
                    logger.error("postBreakCli exception is ", ex);
                }
            }
        }
        // This runs on every path, with whatever extra CLIs, possibly none, were found.
        getLinaCommunicator().clearFailoverOnStandby(postBreakClis);
    }

    public void waitAtClusterSlaveWaitForLinaConfigState() {
        // No trigger is queued, so the FSM stays in this state until a later rollback request
        // arrives.
        ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars()
                .setSSPRollbackOnStandByOrSlaveAlreadyDone(true);
        logger.debug("StandBy/Slave has to wait in this state to process Cluster-App-Conf-Rollback-Request once SSP rollabck is done");
    }
}
