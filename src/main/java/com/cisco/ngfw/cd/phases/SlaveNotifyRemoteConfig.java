/*
 * Sends a Cluster-App-Conf-Apply-Response to the master, then blocks until a
 * Cluster-App-Conf-Finalize-Request or an error event releases the inherited phaseWaitNotify. If
 * that first send fails, a fallback response is sent and the phase waits for the master, unless an
 * error event came first. handleFtdEvent stores ids from the finalize request and signals.
 * Rollback, End-Config-Sequence and HA-abort messages set the inherited isError and release the
 * wait, so phaseExecute returns false. The three local flags tell the handler which stage
 * phaseExecute has reached.
 */
package com.cisco.ngfw.cd.phases;

import com.cisco.ngfw.cd.api.Phase;
import com.cisco.ngfw.cd.utility.DeploymentContext;
import com.cisco.ngfw.cd.utility.DeploymentHelper;
import com.cisco.ngfw.cd.utility.MessageHelper;
import com.cisco.ngfw.cd.utility.Phases;
import com.cisco.ngfw.configdispatcher.enums.EnumeratedDeploymentTypes;
import com.cisco.ngfw.messages.ClusteringMessage;
import com.cisco.ngfw.messages.MessageType;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class SlaveNotifyRemoteConfig extends NotifyRemoteConfigApply {

    private static Logger logger = Logger.getLogger(SlaveNotifyRemoteConfig.class);

    /**
     * True when an error event arrived before any response was sent; phaseExecute then skips the
     * fallback response.
     */
    private boolean messageReceivedDuringPhaseExecution = false;
    /**
     * Only set on the fallback path; it marks that error events should release waitForMaster.
     */
    private boolean clusterAppConfApplyResponseSent = false;
    /**
     * Set just before the main wait, so error events during it release the wait.
     */
    private boolean waitForClusterAppConfFinalizeRequest = false;

    @Override
    public boolean phaseExecute() {

        // The arguments 1, null and true are passed as given to the helper.
        boolean messageSendStatus = DeploymentHelper.sendClusterAppConfApplyResponse(getDeploymentContext(),
                1, null, true);
        if (!messageSendStatus) {
            logger.info("SlaveNotifyRemoteConfig Phase Failed");
            // If an error event already arrived, no fallback response is sent and no wait happens;
            // false is returned directly.
            if (!messageReceivedDuringPhaseExecution) {
                logger.info("SlaveNotifyRemoteConfig Phase - Sending Cluster-App-Conf-Apply-Response");
                MessageHelper.sendClusterAppConfApplyResponse(getDeploymentContext());
                clusterAppConfApplyResponseSent = true;

                // isError is true when waitForMaster returns false.
                isError = !DeploymentHelper.waitForMaster(phaseWaitNotify, "SlaveNotifyRemoteConfig", deploymentContext);
            }
            logger.info("SlaveNotifyRemoteConfig Phase is stopping.");
            return false;
        }
        try {
            logger.info("SlaveNotifyRemoteConfig Phase - Waiting for active device to send Cluster-App-Conf-Finalize-Request (or) lina to send slave-event(s3)");
            waitForClusterAppConfFinalizeRequest = true;
            // Blocks until signalDone is called from handleFtdEvent or
            // handleAbortHaDeploymentInPhase.
            phaseWaitNotify.holdTillDone();
            logger.info("SlaveNotifyRemoteConfig Phase - Out of the infinite wait");
        } catch (InterruptedException e) {
            logger.error("SlaveNotifyRemoteConfig Phase is interrupted", e);
            isError = true;
        }
        logger.info("SlaveNotifyRemoteConfig Phase is stopping.");
        // A finalize request signals without setting isError, giving true. Rollback, end or abort
        // messages set it first, giving false.
        if (isError) {
            logger.error("SlaveNotifyRemoteConfig Phase is notified with an error=");
            return false;
        }

        logger.info("SlaveNotifyRemoteConfig Phase is notified without any error");
        return true;

    }

    @Override
    public void handleFtdEvent(MessageType msg) {
        logger.debug("Received " + msg.getName() + " in SlaveNotifyRemoteConfig Phase");
        boolean isIgnorableEvent = DeploymentHelper.shouldIgnoreEvent(Phases.SLAVENOTIFYREMOTECONFIG.toString(), msg);
        if (!isIgnorableEvent) {
            ClusteringMessage clusteringMsg = null;
            // Every message except End-Config-Sequence is parsed here; that one is parsed inside
            // its own case.
            if(!msg.getName().equalsIgnoreCase("End-Config-Sequence"))
                clusteringMsg = DeploymentHelper.parseclusteringMessage(msg);

            switch (msg.getName()) {

            case "Cluster-Node-State-Event":

                // Delegated to the inherited node-state handler with the parsed message.
                handleClusterNodeStateEvent(msg, clusteringMsg);
                break;

            case "Cluster-App-Conf-Finalize-Request":
                // before signaling, update interNodeMsgId.
                getDeploymentContext().put("DC_INTER_NODE_MSG_ID", clusteringMsg.getInterNodeMsgId());
                getDeploymentContext().put("DC_MASTER_NODE_ID", msg.getFrom().getNodeId());

                // isError is untouched here, so the waiting phaseExecute returns true.
                phaseWaitNotify.signalDone();
                break;

            case "Cluster-App-Conf-Rollback-Request":
                DeploymentHelper.setInterNodeMsgIdAndMasterNodeId(msg, deploymentContext);
                // Only marks the error; the release happens in the checks after the switch.
                isError = true;
                break;

            case "End-Config-Sequence":
                clusteringMsg = DeploymentHelper.parseclusteringMessage(msg);
                // The null checks keep a missing abort flag from failing on unboxing. Only an
                // explicit true clears IS_ROLLBACK_REQUIRED.
                if (clusteringMsg != null && clusteringMsg.getAbortFlow() != null && clusteringMsg.getAbortFlow()) {
                    deploymentContext.put("IS_ROLLBACK_REQUIRED", false);
                }
                //check whether cluster-app-response sent or not.
                if (! clusterAppConfApplyResponseSent) {
                    DeploymentHelper.abortPolicyDeployOnEndConfigSequence(deploymentContext);
                }                

                isError = true;
                break;

            default:
                logger.debug("Ignoring " + msg.getName() + " in SlaveNotifyRemoteConfig Phase");
                break;
            }
        }

        // Before any response, an error marks the message as received, so the fallback path in
        // phaseExecute stays silent.
        if (isError && !clusterAppConfApplyResponseSent) {
            logger.info(msg.getName() + " - Message received during SlaveNotifyRemoteConfig phase execution...");
            messageReceivedDuringPhaseExecution = true;
        }
        // Example: during the finalize wait a rollback request sets isError. Since
        // waitForClusterAppConfFinalizeRequest is true, the message is recorded for rollback and
        // the wait is released.
        if (isError && (waitForClusterAppConfFinalizeRequest || clusterAppConfApplyResponseSent)) {
            DeploymentHelper.updateRollbackParamsWithMessage(getDeploymentContext(), msg.getName());
            phaseWaitNotify.signalDone();
        }
    }

    @Override
    public Map<String, List<Phase>> getRollbackPhases(DeploymentContext context) {
        // A LINA_ONLY deployment selects SLAVE_LINA_ONLY_ROLLBACK whatever the rollback message
        // is. Otherwise a rollback request selects SLAVE_LINA_FILE_COPY_ROLLBACK, and anything
        // else selects DEFAULT_SLAVE_ROLLBACK.
        if (EnumeratedDeploymentTypes.LINA_ONLY_DEPLOYMENT == context.getDeploymentType()) {
            return DeploymentHelper.getRollbackPhases(context, "SLAVE_LINA_ONLY_ROLLBACK");
        }else if("Cluster-App-Conf-Rollback-Request".equals(context.get("ROLLBACK_MESSAGE"))){
            return DeploymentHelper.getRollbackPhases(context,"SLAVE_LINA_FILE_COPY_ROLLBACK");
        }else{
            return DeploymentHelper.getRollbackPhases(context,"DEFAULT_SLAVE_ROLLBACK");
        }
    }
    
    @Override
    public void handleAbortHaDeploymentInPhase(MessageType abortMsg) {
        logger.debug("AbortHaDeployment received in SlaveNotifyRemoteConfig phase.");
        // isError is set before signalling so the waiting phaseExecute returns false; no
        // policy-apply abort is issued here.
        isError = true;
        phaseWaitNotify.signalDone();
        
    }

    @Override
    public void postProcess() {
        // After the inherited reset, only the three flags declared here are cleared.
        super.postProcess();

        /** Reset the fields of this class */
        messageReceivedDuringPhaseExecution = false;
        clusterAppConfApplyResponseSent = false;
        waitForClusterAppConfFinalizeRequest = false;
    }
};
