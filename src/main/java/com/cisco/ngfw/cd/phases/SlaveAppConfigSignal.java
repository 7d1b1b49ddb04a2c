/*
 * Runs the inherited signal step, and when it fails on its own, sends a
 * Cluster-App-Conf-Apply-Response and blocks until the master responds. handleFtdEvent handles a
 * rollback request or End-Config-Sequence, and clusterAppConfApplyResponseSent decides its path.
 * Before the response, the message aborts the deploy and suppresses the response. After it, the
 * message is recorded for rollback and the wait is released. postProcess clears the flags for the
 * next run.
 */
package com.cisco.ngfw.cd.phases;

import com.cisco.ngfw.cd.api.Phase;
import com.cisco.ngfw.cd.utility.DeploymentContext;
import com.cisco.ngfw.cd.utility.DeploymentHelper;
import com.cisco.ngfw.cd.utility.MessageHelper;
import com.cisco.ngfw.cd.utility.Phases;
import com.cisco.ngfw.cd.workflow.RegistryUtil;
import com.cisco.ngfw.configdispatcher.utils.PhaseWaitNotify;
import com.cisco.ngfw.messages.MessageType;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class SlaveAppConfigSignal extends StandbyAppConfigSignal {

    private static Logger logger = Logger.getLogger(SlaveAppConfigSignal.class);

    /**
     * Blocked on by waitForMaster in phaseExecute and released by signalDone from the event and
     * abort handlers.
     */
    private final PhaseWaitNotify phaseWaitNotify = new PhaseWaitNotify();

    /**
     * Stays true from the first error event until postProcess, so later events keep passing the
     * checks at the end of handleFtdEvent.
     */
    private boolean isError = false;
    /**
     * True when an error event came in before the response; phaseExecute then skips sending its
     * own failure response.
     */
    private boolean messageReceivedDuringPhaseExecution = false;
    private boolean clusterAppConfApplyResponseSent = false;

    @Override
    public boolean phaseExecute() {

        boolean phaseExecutionStatus = super.phaseExecute();

        // Example: the inherited step returns false with no prior message, so the response is sent
        // and the phase waits. After an event-triggered abort the flag is set, and false is
        // returned without sending.
        if (phaseExecutionStatus == false && messageReceivedDuringPhaseExecution == false) {
            logger.info("SlaveAppConfigSignal Phase Failed - Sending Cluster-App-Conf-Apply-Response");
            // Unlike the prepare phase, no failure reason is passed with this response.
            MessageHelper.sendClusterAppConfApplyResponse(getDeploymentContext());
            // Set before waiting, so events during the wait release it instead of aborting the
            // deploy.
            clusterAppConfApplyResponseSent = true;

            // isError is true when waitForMaster returns false.
            isError = !DeploymentHelper.waitForMaster(phaseWaitNotify, "SlaveAppConfigSignal", deploymentContext);
            logger.info("SlaveAppConfigSignal Phase is stopping.");
        }
        return phaseExecutionStatus;
    }

    @Override
    public void handleFtdEvent(MessageType msg) {
        logger.debug("Received " + msg.getName() + " in SlaveAppConfigSignal Phase");
        // Ignorable events skip the switch but still go through the isError checks below.
        boolean isIgnorableEvent = DeploymentHelper.shouldIgnoreEvent(Phases.SLAVEAPPCONFIGSIGNAL.toString(), msg);
        if(!isIgnorableEvent){
            switch (msg.getName()) {
            case "Cluster-App-Conf-Rollback-Request":
                // Both branches record the inter-node message id and master node id from the
                // message.
                DeploymentHelper.setInterNodeMsgIdAndMasterNodeId(msg, deploymentContext);
                if(! clusterAppConfApplyResponseSent) {
                    messageReceivedDuringPhaseExecution = true;
                    DeploymentHelper.abortPolicyDeployOnMessage(getDeploymentContext(), msg.getName());
                }
                isError = true;
                break;

            case "End-Config-Sequence" :
                if(! clusterAppConfApplyResponseSent) {
                    DeploymentHelper.abortPolicyDeployOnEndConfigSequence(getDeploymentContext());
                }
                isError = true;
                break;

            default:
                logger.debug("Ignoring " + msg.getName() + " in SlaveAppConfigSignal Phase");
                break;
            }
        }
        // Before the response, an error marks the message as received, so phaseExecute will not
        // answer the master itself.
        if(isError && ! clusterAppConfApplyResponseSent){
            logger.info(msg.getName() + " - Message received during phase execution...");      
            messageReceivedDuringPhaseExecution = true;
        }
        // After the response, the message name is stored in the rollback parameters and the
        // waiting phaseExecute is released.
        if (isError && clusterAppConfApplyResponseSent) {
            DeploymentHelper.updateRollbackParamsWithMessage(getDeploymentContext(), msg.getName());
            phaseWaitNotify.signalDone();
        }

    }

    @Override
    public Map<String, List<Phase>> getRollbackPhases(DeploymentContext context) {

        // Example: ROLLBACK_MESSAGE "Cluster-App-Conf-Rollback-Request" gives
        // SLAVE_SIGNAL_ROLLBACK; any other value or a missing one gives DEFAULT_SLAVE_ROLLBACK.
        if ("Cluster-App-Conf-Rollback-Request".equals(context.get("ROLLBACK_MESSAGE"))) {
            return DeploymentHelper.getRollbackPhases(context, "SLAVE_SIGNAL_ROLLBACK");
        }
        else {
            return DeploymentHelper.getRollbackPhases(context, "DEFAULT_SLAVE_ROLLBACK");
        }
    }

    @Override
    public void handleAbortHaDeploymentInPhase(MessageType abortMsg) {
        logger.debug("AbortHaDeployment received in SlaveAppConfigSignal phase.");

        // An exception from the abort is logged only, so the wait is still released below.
        try {
            RegistryUtil.getInstance().getDeploymentLinuxCmd().handleAbortPolicyApply();
        } catch (Exception e) {
            logger.error("Error during AbortHaDeployment in SlaveAppConfigSignal phase.", e);
        }
        phaseWaitNotify.signalDone();

    }

    @Override
    public void postProcess() {
        // The inherited state is reset first, then the three flags declared here.
        super.postProcess();

        /** Reset the fields of this class */
        isError = false;
        messageReceivedDuringPhaseExecution = false;
        clusterAppConfApplyResponseSent = false;        
    }
};
