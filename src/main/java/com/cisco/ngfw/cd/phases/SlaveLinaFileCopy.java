/*
 * Runs the inherited file-copy step, and when it fails on its own, sends a
 * Cluster-App-Conf-Apply-Response and waits for the master. handleFtdEvent processes a rollback
 * request or End-Config-Sequence; canPhaseProcessEvent accepts only those two names. Before the
 * response goes out, a rollback request records itself for rollback and stops the policy apply
 * directly through the Linux command object. Either message also clears the inherited
 * isLinaFileCopySuccess flag. After the response, the message is recorded and the wait is
 * released. postProcess resets the flags for the next run.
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

public class SlaveLinaFileCopy extends StandbyLinaFileCopy {

    private static Logger logger = Logger.getLogger(SlaveLinaFileCopy.class);
    /**
     * phaseExecute waits on this through waitForMaster, and the event and abort handlers release
     * it with signalDone.
     */
    private final PhaseWaitNotify phaseWaitNotify = new PhaseWaitNotify();
    
    /**
     * Set by error events and kept until postProcess, so later events also pass the checks at the
     * end of handleFtdEvent.
     */
    private boolean isError=false;
    /**
     * True when an error event arrived before the response; phaseExecute then returns false
     * without answering the master.
     */
    private boolean messageReceivedDuringPhaseExecution = false;
    /**
     * Once true, error events stop aborting the apply and instead record the message and release
     * the wait.
     */
    private boolean clusterAppConfApplyResponseSent = false;

    @Override
    public boolean phaseExecute() {
        
        boolean phaseExecutionStatus=super.phaseExecute();
        // Example: the copy fails with no prior message, so the response is sent and the phase
        // waits. A failure caused by a rollback request returns false straight away.
        if(!phaseExecutionStatus && !messageReceivedDuringPhaseExecution){
            logger.info("SlaveLinaFileCopy Phase Failed - Sending Cluster-App-Conf-Apply-Response");
            MessageHelper.sendClusterAppConfApplyResponse(getDeploymentContext());
            // Set before waiting, so events during the wait reach the signal branch.
            clusterAppConfApplyResponseSent = true;
            
            // isError is true when waitForMaster returns false.
            isError = !DeploymentHelper.waitForMaster(phaseWaitNotify,"SlaveLinaFileCopy",deploymentContext);
            logger.info("SlaveLinaFileCopy Phase is stopping.");
        }
        return phaseExecutionStatus;
    }

    @Override
    public void handleFtdEvent(MessageType msg) {
        logger.debug("Received " + msg.getName() + " in SlaveLinaFileCopy Phase");
        boolean isIgnorableEvent = DeploymentHelper.shouldIgnoreEvent(Phases.SLAVELINAFILECOPY.toString(), msg);
        if(!isIgnorableEvent){
            switch (msg.getName()) {
            case "Cluster-App-Conf-Rollback-Request":
                DeploymentHelper.setInterNodeMsgIdAndMasterNodeId(msg, deploymentContext);
                // A rollback request received while the copy is running aborts the policy apply
                // and records the message for rollback selection; after the response it releases
                // the wait.
                if (!clusterAppConfApplyResponseSent) {
                    messageReceivedDuringPhaseExecution = true;
                    // Before the response, the message is recorded here. After it, the check at
                    // the end of the method records it instead.
                    DeploymentHelper.updateRollbackParamsWithMessage(getDeploymentContext(), msg.getName());
                    try{
                        // Exceptions are logged and swallowed so the flags below are still set.
                        RegistryUtil.getInstance().getDeploymentLinuxCmd().handleAbortPolicyApply();
                    }catch(Exception e){
                        logger.error("Error during rollback request in SlaveLinaFileCopy phase.", e);
                    }
                }
                // Cleared whether or not the response was already sent.
                isLinaFileCopySuccess = false;
                isError=true;
                break;
                
            case "End-Config-Sequence":
                if (!clusterAppConfApplyResponseSent) {
                    //While waiting for response from lina reception of this message cause us to stop lina 
                    //we should not send cluster-app-response when this phase already underway stopping.
                    messageReceivedDuringPhaseExecution = true;
                    DeploymentHelper.abortPolicyDeployOnEndConfigSequence(getDeploymentContext());
                }
                //override isLinaFileCopySuccess as false
                isLinaFileCopySuccess = false;
                isError = true;
                break;

            default:
                logger.debug("Ignoring " + msg.getName() + " in SlaveLinaFileCopy Phase");
                break;
            }
        }
        if (isError && ! clusterAppConfApplyResponseSent) {
            logger.info(msg.getName() + " - Message received during phase execution...");      
            messageReceivedDuringPhaseExecution = true;            
        }
        // After the response, the message name is recorded for rollback and the waiting
        // phaseExecute is released.
        if (isError && (clusterAppConfApplyResponseSent)) {
            DeploymentHelper.updateRollbackParamsWithMessage(getDeploymentContext(), msg.getName());
            phaseWaitNotify.signalDone();
        }

    }

    @Override
    public Map<String, List<Phase>> getRollbackPhases(DeploymentContext context) {
        
        // Example: ROLLBACK_MESSAGE "Cluster-App-Conf-Rollback-Request" gives
        // SLAVE_LINA_FILE_COPY_ROLLBACK; anything else, including a missing value, gives
        // DEFAULT_SLAVE_ROLLBACK.
        if("Cluster-App-Conf-Rollback-Request".equals(context.get("ROLLBACK_MESSAGE"))){
            return DeploymentHelper.getRollbackPhases(context,"SLAVE_LINA_FILE_COPY_ROLLBACK");
        }else{
            return DeploymentHelper.getRollbackPhases(context,"DEFAULT_SLAVE_ROLLBACK");
        }
    }
    
    @Override
    public void handleAbortHaDeploymentInPhase(MessageType abortMsg) {
        logger.debug("AbortHaDeployment received in SlaveLinaFileCopy phase.");
        
        // A failing abort is only logged, so signalDone still runs.
        try{
            RegistryUtil.getInstance().getDeploymentLinuxCmd().handleAbortPolicyApply();
        }catch(Exception e){
            logger.error("Error during AbortHaDeployment in SlaveLinaFileCopy phase.", e);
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
        clusterAppConfApplyResponseSent = false;        
    }

    /**
     * Add the messages which are required to be processed in this phase
     */
    
    @Override
    public boolean canPhaseProcessEvent(MessageType msg){
        // Example: "End-Config-Sequence" returns true, while a name such as
        // "Cluster-Node-State-Event" matches no case and returns false.
        boolean retVal = false;
        switch (msg.getName()){
        case "End-Config-Sequence":
        case "Cluster-App-Conf-Rollback-Request":
            retVal = true;
            break;
        }
        return retVal;
    }
};
