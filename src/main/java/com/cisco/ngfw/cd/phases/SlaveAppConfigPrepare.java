/*
 * Runs the inherited prepare step, and when it fails on its own, sends a
 * Cluster-App-Unarchive-Response carrying the recorded deploy error, then blocks until the master
 * responds. handleFtdEvent reacts to a rollback request or End-Config-Sequence, and the flag
 * clusterAppUnarchiveResponseSent decides its path. Before the response, such a message aborts the
 * deploy and stops phaseExecute from answering. After it, the message is recorded for rollback and
 * the wait is released. postProcess clears the flags so the next run starts fresh.
 */
package com.cisco.ngfw.cd.phases;

import com.cisco.ngfw.cd.api.Phase;
import com.cisco.ngfw.cd.utility.DeploymentContext;
import com.cisco.ngfw.cd.utility.DeploymentHelper;
import com.cisco.ngfw.cd.utility.Phases;
import com.cisco.ngfw.cd.workflow.RegistryUtil;
import com.cisco.ngfw.configdispatcher.utils.PhaseWaitNotify;
import com.cisco.ngfw.messages.MessageType;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class SlaveAppConfigPrepare extends StandbyAppConfigPrepare {

    private static Logger logger = Logger.getLogger(SlaveAppConfigPrepare.class);

    /**
     * phaseExecute blocks on this through waitForMaster, and handleFtdEvent or
     * handleAbortHaDeploymentInPhase releases it with signalDone.
     */
    private final PhaseWaitNotify phaseWaitNotify = new PhaseWaitNotify();

    /**
     * Set by incoming events and only cleared in postProcess, so once true every later event, even
     * an ignored one, passes the checks at the end of handleFtdEvent.
     */
    private boolean isError = false;
    /**
     * True when a rollback or end message arrived before the response went out; it stops
     * phaseExecute from sending its own failure response.
     */
    private boolean messageReceivedDuringPhaseExecution = false;
    private boolean   clusterAppUnarchiveResponseSent = false; 

    @Override
    public boolean phaseExecute() {

        boolean phaseExecutionStatus = super.phaseExecute();

        // Example: the inherited step returns false and no message has arrived, so the response is
        // sent and the phase waits. If the failure came from an event-triggered abort, the flag is
        // already true and the method just returns false.
        if (phaseExecutionStatus == false && messageReceivedDuringPhaseExecution == false) {
            logger.info("SlaveAppConfigPrepare Phase Failed - Sending Cluster-App-Unarchive-Response");
            String failureReason = DeploymentHelper.readDeployErrorForLina();
            DeploymentHelper.sendClusterAppUnarchiveResponse(getDeploymentContext(), failureReason);
            // Set before waiting, so events arriving during the wait take the record-and-signal
            // path instead of aborting again.
            clusterAppUnarchiveResponseSent = true;

            // isError becomes true when waitForMaster returns false.
            isError = !DeploymentHelper.waitForMaster(phaseWaitNotify, "SlaveAppConfigPrepare", deploymentContext);
            logger.info("SlaveAppConfigPrepare Phase is stopping.");
        }
        // The inherited status is returned unchanged; the wait's outcome only affects isError.
        return phaseExecutionStatus;
    }

    @Override
    public void handleFtdEvent(MessageType msg) {
        logger.debug("Received " + msg.getName() + " in SlaveAppConfigPrepare Phase");
        // Events judged ignorable skip the switch but still reach the isError checks below.
        boolean isIgnorableEvent = DeploymentHelper.shouldIgnoreEvent(Phases.SLAVEAPPCONFIGPREPARE.toString(), msg);
        if(!isIgnorableEvent){
            switch (msg.getName()) {
            case "Cluster-App-Conf-Rollback-Request":
                // Both branches store the message's inter-node message id and master node id in
                // the deployment context.
                DeploymentHelper.setInterNodeMsgIdAndMasterNodeId(msg, deploymentContext);
                if(! clusterAppUnarchiveResponseSent) {
                    messageReceivedDuringPhaseExecution = true;
                    DeploymentHelper.abortPolicyDeployOnMessage(getDeploymentContext(), msg.getName());
                }
                isError = true;
                break;

            case "End-Config-Sequence" :
                //check whether cluster-app-unarchive-response sent or not.
                if (! clusterAppUnarchiveResponseSent) {
                    DeploymentHelper.abortPolicyDeployOnEndConfigSequence(getDeploymentContext());
                }
                isError = true;
                break;

            default:
                logger.debug("Ignoring " + msg.getName() + " in SlaveAppConfigPrepare Phase");
                break;
            }
        }
        // Before the response, any error marks the message as received, so phaseExecute will not
        // answer the master itself.
        if(isError && ! clusterAppUnarchiveResponseSent){
            logger.info(msg.getName() + " - Message received during phase execution...");      
            messageReceivedDuringPhaseExecution = true;
        }
        // After the response, the message name goes to the rollback parameters and the waiting
        // phaseExecute is released.
        if (isError && clusterAppUnarchiveResponseSent) {
                DeploymentHelper.updateRollbackParamsWithMessage(getDeploymentContext(), msg.getName());
                phaseWaitNotify.signalDone();
        }
    }

    @Override
    public Map<String, List<Phase>> getRollbackPhases(DeploymentContext context) {
        // Example: ROLLBACK_MESSAGE of "Cluster-App-Conf-Rollback-Request" selects
        // MASTER_APP_FAILURE_SLAVE_ROLLBACK; any other value, or none, selects
        // DEFAULT_SLAVE_ROLLBACK.
        if ("Cluster-App-Conf-Rollback-Request".equals(context.get("ROLLBACK_MESSAGE"))) {
            return DeploymentHelper.getRollbackPhases(context, "MASTER_APP_FAILURE_SLAVE_ROLLBACK");
        }
        else {
            return DeploymentHelper.getRollbackPhases(context, "DEFAULT_SLAVE_ROLLBACK");
        }
    }

    @Override
    public void handleAbortHaDeploymentInPhase(MessageType abortMsg) {
        logger.debug("AbortHaDeployment received in SlaveAppConfigPrepare phase.");

        // Exceptions from the abort are logged and not rethrown, so signalDone below still runs.
        try {
            RegistryUtil.getInstance().getDeploymentLinuxCmd().handleAbortPolicyApply();
        } catch (Exception e) {
            logger.error("Error during AbortHaDeployment in SlaveAppConfigPrepare phase.", e);
        }
        phaseWaitNotify.signalDone();

    }

    @Override
    public void postProcess() {
        // The inherited state is reset first, then this class's three flags.
        super.postProcess();

        /** Reset the fields of this class */
        isError = false;
        messageReceivedDuringPhaseExecution = false;
        clusterAppUnarchiveResponseSent = false;
    }
};
