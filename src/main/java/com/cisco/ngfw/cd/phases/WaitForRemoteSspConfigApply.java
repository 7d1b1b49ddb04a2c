/*
 * Holds the active node's deployment until the standby reports its SSP apply result, then turns
 * that result into the phase outcome. phaseExecute passes at once when the peer is not alive, uses
 * DC_ClusterSspDeployResponseStatus from the context if it is already there, and otherwise blocks
 * on phaseWaitNotify. handleFtdEvent, delivering standby responses while phaseExecute waits,
 * stores results through helpers, records rollback details and calls signalDone to release the
 * wait. handleAbortHaDeploymentInPhase and an interrupt clear normalTermination, which decides
 * whether the stored status is checked. On success, an SSP-only deployment that is not rolling
 * back and not already failed is marked SUCCESS.
 */
package com.cisco.ngfw.cd.phases;

import com.cisco.ngfw.cd.api.AbstractDeploymentPhase;
import com.cisco.ngfw.cd.api.Phase;
import com.cisco.ngfw.cd.utility.DeploymentContext;
import com.cisco.ngfw.cd.utility.DeploymentHelper;
import com.cisco.ngfw.cd.utility.MessageHelper;
import com.cisco.ngfw.cd.utility.SspDeploymentHelper;
import com.cisco.ngfw.configdispatcher.enums.EnumeratedDeploymentTypes;
import com.cisco.ngfw.configdispatcher.utils.PhaseWaitNotify;
import com.cisco.ngfw.messages.DeploymentStatus;
import com.cisco.ngfw.messages.MessageType;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class WaitForRemoteSspConfigApply extends AbstractDeploymentPhase {

    private static final Logger logger = Logger.getLogger(WaitForRemoteSspConfigApply.class);
    /**
     * phaseExecute blocks on this object, and the event and abort handlers release it with
     * signalDone.
     */
    private final PhaseWaitNotify phaseWaitNotify =  new PhaseWaitNotify();
    /**
     * Cleared by an interrupt or an HA abort and never set back to true in this class, so any
     * later wait on the same instance also reports abnormal termination.
     */
    private boolean normalTermination = true;

    @Override
    public void onError(String error, DeploymentContext context) {}

    public boolean updateDeploymentStatusMsgBasedOnStandByResponse(DeploymentContext context) {
        // A missing key defaults to -1 and so counts as failure. Example: status 1 returns true;
        // status 0 or no response at all appends the standby failure log and returns false.
        Integer clusterDeployStatus = (Integer)context.getOrDefault("DC_ClusterSspDeployResponseStatus", -1);
        logger.info(String.format("%s processed with status:%d","Cluster-Ssp-Deploy-Response",
                clusterDeployStatus));
        if(clusterDeployStatus != 1) { //Success status = 1
            DeploymentStatus deploymentStatusMsg = deploymentContext.getDeploymentStatusMsg();
            deploymentStatusMsg.appendLog("Ssp deployment Failed on StandBy");
            return false;
        }
        return true;
    }

    @Override
    public boolean phaseExecute() {

        boolean status = false;
        try {
            //Prerequisite Check
            if (!DeploymentHelper.checkPeerAliveStatusFromContext(getDeploymentContext())) {
                logger.info("Peer is not alive, hence not waiting for Cluster-Ssp-Deploy-Response from standby");
                return true;
            }

            DeploymentContext context = getDeploymentContext();
            // The standby response can be handled before this phase starts waiting, so a stored
            // status is used directly instead of blocking.
            if (context.containsKey("DC_ClusterSspDeployResponseStatus")) {
                logger.info("We already received and processed the message from Standby");
                status = updateDeploymentStatusMsgBasedOnStandByResponse(context);
            } else {
                /* Wait for the SSP apply response from standby */
                boolean normalTerminate = waitForSspApplyEventFromStandby();
                logger.info("WaitRemoteSspConfigApply Phase is stopping.");
                // The wait can also be released by an abort, an unarchive response or an app-conf
                // response, so the key may still be absent; a normal wake-up then reads -1 and
                // fails.
                if (!context.containsKey("DC_ClusterSspDeployResponseStatus")) {
                    logger.error("Cluster hold timeout because ClusterSspDeployResponse is not received");
                }
                if (normalTerminate) {
                    status = updateDeploymentStatusMsgBasedOnStandByResponse(context);
                    logger.info("WaitRemoteSspConfigApply Phase is notified without any error. Send AppSyncDone to Lina");
                } else {
                    logger.error("WaitRemoteSspConfigApply Phase is notified with an error");
                }
            }
            // Only a successful result with no rollback initiated can mark the deployment
            // successful.
            if(status && context.get("ROLLBACK_INITIATED")==null) {
                String deploymentStatus = context.getDeploymentStatus();

                if (!(deploymentStatus.equalsIgnoreCase(DeploymentStatus.Status.FAILURE.toString()))) {
                    // Only SSP-only deployments are set to SUCCESS here; other types keep whatever
                    // status they already have.
                    if (context.getDeploymentType() == EnumeratedDeploymentTypes.SSP_ONLY_DEPLOY) {
                        logger.info("setting deployment status to success");
                        context.setDeploymentStatus(DeploymentStatus.Status.SUCCESS.toString());
                    }
                }
            }
        }
        catch(Exception ex){
            // Any exception in the phase is logged and turns the result into failure.
            logger.error("Error while processing phase", ex);
            status = false;
        }

        return status;

    }

    private  boolean waitForSspApplyEventFromStandby() {
        try{
            logger.info("WaitRemoteSspConfigApply Phase - Going into an infinite wait, to process events");
            phaseWaitNotify.holdTillDone();
            logger.info("WaitRemoteSspConfigApply Phase - Out of the infinite wait");
        } catch (InterruptedException e) {
            normalTermination = false;
            logger.debug("WaitRemoteSspConfigApply Phase is interrupted");
        }
        // True after a normal signal, false after an interrupt or an earlier abort.
        return  normalTermination;
    }

    @Override
    public boolean canPhaseProcessEvent(MessageType message) {
        boolean retVal = false;
        String messageName = message.getName();
        // Only these four standby responses are accepted; every other message returns false.
        switch (messageName) {
            case "Cluster-Ssp-Deploy-Response":
            case "Cluster-App-UnArchive-Response":
            case "Cluster-App-Conf-Apply-Status":
            case "Cluster-App-Conf-Apply-Response":
                retVal = true;
                break;
            default:
                retVal = false;
                break;
        }

        return retVal;
    }
    @Override
    public void handleFtdEvent(MessageType msg){
        boolean isIgnorableEvent = DeploymentHelper.shouldIgnoreEvent(getCurrentPhaseName(), msg);
        // Ignored events return before any signal and before the timeout keys are cleared below,
        // so the wait continues.
        if (isIgnorableEvent) {
            logger.info(String.format("Ignoring %s in %s", msg.getName(), getCurrentPhaseName()));
            return;
        }
        logger.debug("Received " + msg.getName() + " in Phase:" + getCurrentPhaseName());
        DeploymentContext context = getDeploymentContext();
        boolean isErrorDuringEventProcessing = false;
        switch (msg.getName()) {
            case "Cluster-Ssp-Deploy-Response":
                try {
                    // The helper returns true when it found an error, which adds rollback
                    // parameters for this response.
                    isErrorDuringEventProcessing = SspDeploymentHelper.processClusterDeployResponse(msg, context);
                } finally {
                    logger.info("Processed event : " + msg.getName() +
                            " with error status:" + isErrorDuringEventProcessing);
                    if (isErrorDuringEventProcessing) {
                        DeploymentHelper.updateRollbackParamsWithMessage(deploymentContext,
                                "Cluster-Ssp-Deploy-Response");
                    }
                    //notify the ftd event is handled
                    phaseWaitNotify.signalDone();
                }
                break;
            case "Cluster-App-Conf-Apply-Response":
                boolean isAppconfigErrorOnRemote = DeploymentHelper.processClusterAppConfApplyResponse(msg, deploymentContext);
                // AppSyncDone is sent and the sent marker stored whether or not the remote node
                // reported an error.
                DeploymentHelper.sendAppSyncDoneMsg(deploymentContext);
                deploymentContext.put("CLUSTER_APP_SYNC_DONE_SENT", "CLUSTER_APP_SYNC_DONE_SENT");
                if (isAppconfigErrorOnRemote) {
                    DeploymentHelper.updateRollbackParamsWithMessage(deploymentContext,
                            "Cluster-App-Conf-Apply-Response");
                }
                //notify the ftd event is handled
                phaseWaitNotify.signalDone();
                break;
            case "Cluster-App-UnArchive-Response":
                // An unarchive response is always recorded as a rollback cause before releasing
                // the wait.
                DeploymentHelper.updateRollbackParamsWithMessage(deploymentContext,
                        "Cluster-App-UnArchive-Response");
                //notify the ftd event is handled
                phaseWaitNotify.signalDone();
                break;
            default:
                // Unmatched messages do not signal, so phaseExecute keeps waiting.
                logger.info("Ignoring " + msg.getName() + " in Phase:" + getCurrentPhaseName());
                break;
        }

        if (context != null) {
            // Runs after every event that passed the ignore check, including unmatched ones.
            context.remove("DC_APP_SYNC_TIMEOUT");
            context.remove("Cluster Hold Type");
        }
    }

    /**
     * If the failure is in the current node, sends a Cluster-Ssp-Rollback-Request
     * to the peer, then returns the ACTIVE_SSP_ROLLBACK rollback phases.
     * @param context
     * @return
     */
    @Override
    public Map<String, List<Phase>> getRollbackPhases(DeploymentContext context) {
        // The rollback request goes to the peer only when the failure is on this node; the
        // ACTIVE_SSP_ROLLBACK phases are returned in every case.
        if (DeploymentHelper.isFailureOfHAInCurrentNode(context)) {
            DeploymentHelper.updateRollbackParamsWithMessage(context, "Cluster-Ssp-Rollback-Request");
            MessageHelper.sendClusterSspRollbackRequest(context);
        }
        return DeploymentHelper.getRollbackPhases(context, "ACTIVE_SSP_ROLLBACK");
    }

    @Override
    public void handleAbortHaDeploymentInPhase(MessageType abortMsg) {
        // The flag is cleared before signalling so the released wait reports abnormal termination
        // and the standby status is not checked.
        normalTermination = false;
        phaseWaitNotify.signalDone();
    }

}
