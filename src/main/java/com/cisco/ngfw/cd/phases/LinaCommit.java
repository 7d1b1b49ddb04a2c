/*
 * Saves the Lina running configuration as the startup configuration by sending "write memory", and
 * chooses the rollback phases and event handling for that step. phaseExecute goes through
 * commitLinaConfig and saveLinaConfigAsStartupConfig to DeploymentHelper.sendConfiguration. On
 * success it logs the Lina response. On failure it records the FTD_LN_001 error, appends the
 * stored DC_CONFIG_XML_RESPONSE_CONTENT response with a fatal log, and returns false. A failed
 * write also sets ROLLBACK_REQUIRED to "false" before the exception propagates. postProcess marks
 * the Lina config status SUCCESS, and handleFtdEvent routes abort and cluster messages to
 * DeploymentHelper.
 */
package com.cisco.ngfw.cd.phases;

import com.cisco.ngfw.cd.api.AbstractDeploymentPhase;
import com.cisco.ngfw.cd.api.Phase;
import com.cisco.ngfw.cd.error.FTDErrorsEnum;
import com.cisco.ngfw.cd.utility.DeploymentContext;
import com.cisco.ngfw.cd.utility.DeploymentHelper;
import com.cisco.ngfw.cd.utility.LinaHelper;
import com.cisco.ngfw.cd.utility.Phases;
import com.cisco.ngfw.configdispatcher.enums.EnumeratedDeploymentModes;
import com.cisco.ngfw.configdispatcher.enums.HaNodeState;
import com.cisco.ngfw.messages.DeploymentStatus;
import com.cisco.ngfw.messages.MessageType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class LinaCommit extends AbstractDeploymentPhase {

    private static Logger logger = Logger.getLogger(LinaCommit.class);

    @Override
    public boolean phaseExecute() {
        boolean isLinaApplySuccess = false;
        deploymentContext.getDeploymentStatusMsg().setPhase("LINACOMMIT");
        try {
            // The success flag and success log are set only after sendConfiguration returns.
            String linaResponseContent = commitLinaConfig();
            isLinaApplySuccess = true;
            updateDeploymentStatusMsg(linaResponseContent, "Lina write mem operation successful");
        } catch (Exception exp) {
            logger.error("Error in Lina Commit Phase", exp);

            String errorContent = "Error in lina apply phase due to  " + exp.getMessage();
            DeploymentHelper.setErrorDetailsinContext(FTDErrorsEnum.FTD_LN_001.getErrorCode() ,
                    FTDErrorsEnum.FTD_LN_001.getErrorString(), errorContent, getDeploymentContext());
            // If the context has no DC_CONFIG_XML_RESPONSE_CONTENT entry, string concatenation in
            // updateDeploymentStatusMsg appends the text "null".
            updateDeploymentStatusMsg((String) deploymentContext.get("DC_CONFIG_XML_RESPONSE_CONTENT"),
                    " ; Fatal Error: Lina Write Memory failed. System config is Unstable; ");
        }

        return isLinaApplySuccess;
    }

    /**
     * The existing Lina output is kept, and the new output follows it after a newline.
     */
    private void updateDeploymentStatusMsg(String linaOutput, String log) {
        DeploymentStatus deploymentStatusMsg = deploymentContext.getDeploymentStatusMsg();
        deploymentStatusMsg.appendLog(log);
        deploymentStatusMsg.setLinaOutput(deploymentStatusMsg.getLinaOutput() + "\n" + linaOutput);
    }

    /**
     * purgeHitCount is passed straight through to sendConfiguration with the single "write memory"
     * command.
     */
    public String saveLinaConfigAsStartupConfig(boolean purgeHitCount) throws Exception {
        try {
            List<String> commands = new ArrayList<String>();
            commands.add("write memory");
            return DeploymentHelper.sendConfiguration(commands, purgeHitCount, deploymentContext);
        } catch (Exception e) {
            logger.error("Exception occurred while saveLinaConfigAsStartupConfig due to ", e);
            // Marking rollback as not required before rethrowing means no Lina or policy rollback
            // follows a write-memory failure.
            deploymentContext.put("ROLLBACK_REQUIRED", "false");
            logger.error("TBR : No rollback required for write mem failures, so linaRollback and Policy apply rollback will be skipped");
            throw e;
        }
    }

    private String commitLinaConfig() throws Exception {
        // Commit always asks for the hit count to be purged.
        return saveLinaConfigAsStartupConfig(true);
    }

    @Override
    public void onError(String error, DeploymentContext context) {

    }

    @Override
    public Map<String, List<Phase>> getRollbackPhases(DeploymentContext context) {
        // A single device uses the default rollback set. All other modes use LINA_COMMIT_ROLLBACK
        // and first attach a cluster rollback request if HA failed on this node.
        if (context.getDeploymentMode() == EnumeratedDeploymentModes.SINGLE_DEVICE_MODE) {
            return DeploymentHelper.getRollbackPhases(context, "DEFAULT_ROLLBACK");
        } else {
            if (DeploymentHelper.isFailureOfHAInCurrentNode(context)) {
                DeploymentHelper.updateRollbackParamsWithMessage(context, "Cluster-App-Conf-Rollback-Request");
            }
            return DeploymentHelper.getRollbackPhases(context, "LINA_COMMIT_ROLLBACK");
        }
    }

    @Override
    public void postProcess() {
        // The status is set before the superclass post-processing runs.
        getDeploymentContext().setLinaConfigStatus(DeploymentStatus.Status.SUCCESS.toString());
        super.postProcess();
    }

    @Override
    public void handleFtdEvent(MessageType msg) {

        // Events that DeploymentHelper marks as ignorable for LINACOMMIT are dropped without any
        // handling.
        boolean isIgnorableEvent = DeploymentHelper.shouldIgnoreEvent(Phases.LINACOMMIT.toString(), msg);
        logger.info("isIgnorableEvent :::: " + isIgnorableEvent);

        if (!isIgnorableEvent) {
            // In case of abort Deployment, we should not wait for callback from LINA.
            if (msg.getName().equalsIgnoreCase("AbortDeployment")) {
                logger.info("not handling LINA deploy timeout issues, updating the deployment as failed");
                DeploymentHelper.updateRollbackParams(deploymentContext);
            } else if (msg.getName().equalsIgnoreCase("Cluster-App-Conf-Apply-Response")) {
                DeploymentHelper.updateRollbackParamsWithMessage(deploymentContext, msg.getName());
            } else {
                // All other events go to the shared cluster message handling, tagged with this
                // phase.
                DeploymentHelper.processClusterConfigMessage(deploymentContext, msg, Phases.LINACOMMIT);
            }

        }
    }

    @Override
    public boolean canPhaseProcessEvent(MessageType message) {

        // Node-state events reporting ACTIVE or STANDBY_APPSYNC are refused. Every other message
        // is accepted.
        if (message.getName().equalsIgnoreCase("Cluster-Node-State-Event")
                && (LinaHelper.getHaNodeState(message).equals(HaNodeState.HA_STATE_ACTIVE)
                        || LinaHelper.getHaNodeState(message).equals(HaNodeState.HA_STATE_STANDBY_APPSYNC)))
            return false;
        return true;
    }
}
