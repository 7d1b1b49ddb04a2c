/*
 * Handles the events a cluster slave or standby node receives while it waits for LINA
 * configuration to be applied. Each event becomes a log line, a call through the LINA
 * communicator, or a ResponseTrigger queued with insertResponseTriggerIntoQ. Deployment-wide flags
 * and the master node id live in the ClusteringDeploymentGlobalVars singleton, which these methods
 * read and set. When the master node leaves, a startup/running checksum query is issued.
 * matchStartingChecksumWithRunningChecksum reads a map keyed by those same two commands and
 * chooses between finalizing app config and going to clean state.
 */
package com.cisco.ngfw.configdispatcher.actions;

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

import java.util.concurrent.BlockingDeque;

import org.apache.log4j.Logger;

public class ClusterSlaveWaitForLinaConfigApplyActions extends ChecksumHandler
{
    private static Logger logger = Logger.getLogger(ClusterSlaveWaitForLinaConfigApplyActions.class);

    public ClusterSlaveWaitForLinaConfigApplyActions(LinaCommunicatorInterface linaCommunicator, CcmCommunicatorInterface ccmCommunicator,
                                        AppCommunicatorInterface appCommunicator, BlockingDeque<ResponseTrigger> deque) {
        super(linaCommunicator, ccmCommunicator, appCommunicator, deque);
    }

    /**
     * Always reports success, because true is passed unconditionally; no failure path exists in
     * this method.
     */
    public void sendClusterSlaveAppConfigNotification() {
        logger.debug("Sending master node the result of app config application, Application was successful");
        getLinaCommunicator().sendClusterSlaveAppConfigApplyResponse(true);
    }

    public void handleClusterMessageDeliveryConfirmation(StringPair sp) {
        String nodeId = sp.getFirst();
        String msgId = sp.getSecond();
        setRequestIdFromMsgDeliveryConfirmation(nodeId,msgId);
        logger.debug("Receiving cluster message delivery notification for nodeId" + nodeId);
    }

    public void handleClusterMsgDeliveryFailureMessage(StringPair sp){
        String nodeCount = sp.getFirst();
        String msgId  = sp.getSecond();
        // The request is dropped from the message map before the rollback trigger is queued. The
        // trigger's String payload is the slave's policy bundle path from the global vars.
        removeRequestFromMsgMapOnClusterMsgDeliveryFailure(nodeCount,msgId);
        logger.error("Cluster Message Delivery Failure; Issue with LINA Cluster or HA setup; configuration is unstable at this point");

        insertResponseTriggerIntoQ(new ResponseTrigger(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.CLUSTER_SLAVE_MOVETO_APP_ROLLBACK),
                String.class,ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars().getPolicyBundlePathInSlave()));
    }

    public void handleEndDeploymentNotificationFromActive() {
        // The flag is set before the clean-state trigger is queued, so it is already true when
        // that trigger is handled.
        ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars().setIsSomethingFailedOnActiveDuringDeploymentAndReceivedEndConfigSequenceOnStandby(true);
        logger.error("Something Failed in Active/Master Node; HA pair configuration will be unstable. Moving to Clean State");
        insertResponseTriggerIntoQ(HelperUtils.getGotoCleanStateTrigger());
    }

    /**
     * Queues the same rollback trigger used on delivery failure, but its payload is the archive
     * path supplied by the caller.
     */
    public void handleClusterSlaveRollbackAppRequest(String ArchiveFilePath)
    {
        insertResponseTriggerIntoQ(new ResponseTrigger(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.CLUSTER_SLAVE_MOVETO_APP_ROLLBACK),
                String.class,ArchiveFilePath));
    }

    public void handlePeerNodeLeave(String nodeIdAsString){
        // A non-numeric id makes parseInt throw NumberFormatException, which is not caught here.
        int nodeId= Integer.parseInt(nodeIdAsString);

        // Only the master leaving has an effect. With master id 1, "1" clears the master and
        // queries checksums, while "2" only logs at trace level.
        if(nodeId == ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars().getMasterNodeId()){
            ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars().setNoActiveMaster();
            // send "show startup-config" and "show checksum" to the new Active Node
            getLinaCommunicator().getCurrentStartupAndRunningChecksum();
        }
        else {
            logger.trace( "NodeId received = " + nodeIdAsString + " NodeId from ClusteringInfo:" + ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars().getMasterNodeId());
        }
    }

    public void matchStartingChecksumWithRunningChecksum(HashMapStringWrapper w){
        String startupChecksum = StringUtils.sanitize(w.getMap().get("show startup-config"));
        String runningChecksum = StringUtils.sanitize(w.getMap().get("show checksum"));

        // Captured before handleStartupCheckSumResponse(w) processes this response, so the
        // comparison below uses the value held beforehand.
        String prevStartupChecksum = getStartupCheckSum();

        handleStartupCheckSumResponse(w);

        logger.trace("New SC=" + startupChecksum + " New RC=" + runningChecksum +
                " Old SC=" + prevStartupChecksum);

        // Finalizes only when the startup and running checksums match and the startup checksum
        // changed. For example, new "abc", running "abc", old "xyz" finalizes. Old "abc", or
        // running "abd", goes to clean state.
        if(startupChecksum.equals(runningChecksum) && !(prevStartupChecksum.equals(startupChecksum))) {
            // The payload is this node's id from DeploymentInfo, converted to a String.
            insertResponseTriggerIntoQ(new ResponseTrigger(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.CLUSTER_SLAVE_APP_CONFIG_FINALIZE_TRIGGER),
                    String.class, String.valueOf(DeploymentInfo.getDeploymentInfo().getNodeId())));
        }
        else {
            logger.info("Going to clean state(avoiding lina and snort rollback) even running checksum and starting checksum did not match");
            insertResponseTriggerIntoQ(HelperUtils.getGotoCleanStateTrigger());
        }
    }

    public void haClearFailoverOnStandby(){
        logger.debug("Sending Lina Clear Failover Commands");
        getLinaCommunicator().clearFailoverOnStandby();
    }

    public void waitAtClusterSlaveWaitForLinaConfigState(){
        // Once StandBy/Slave receives Cluster App Conf rollback request from Active/Master,
        // it should wait in this state=CLUSTER_SLAVE_WAIT_FOR_LINA_CONFIG.
        // Where StandBy waits for SSPRollback to be done.
        ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars().setSSPRollbackOnStandByOrSlaveAlreadyDone(true);
        logger.debug("StandBy/Slave has to wait in this state to process Cluster-App-Conf-Rollback-Request once SSP rollabck is done");
    }
}
