/*
 * Runs the prepare step of an app config deploy on an HA standby node, as a variant of
 * AppConfigPrepare. phaseExecute sends the cluster apply status, records a force option when
 * needed and then calls executePrepare, stopping at the first failure. While it runs, a cluster
 * rollback request, an unarchive response or an end-config-sequence message aborts the deploy.
 * getRollbackPhases returns a clean-up set for app sync; otherwise, after sending failure details
 * to the peer when this node failed, it picks SSP rollback on KP devices outside a break
 * deployment and the default standby set in every other case.
 */
package com.cisco.ngfw.cd.phases;

import com.cisco.ngfw.cd.api.Phase;
import com.cisco.ngfw.cd.error.FTDErrorsEnum;
import com.cisco.ngfw.cd.utility.DeploymentContext;
import com.cisco.ngfw.cd.utility.DeploymentHelper;
import com.cisco.ngfw.cd.utility.Phases;
import com.cisco.ngfw.configdispatcher.enums.EnumeratedDeploymentTypes;
import com.cisco.ngfw.messages.MessageType;
import com.cisco.ngfw.utils.Util;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class StandbyAppConfigPrepare extends AppConfigPrepare {

    private static Logger logger = Logger.getLogger(StandbyAppConfigPrepare.class);

    @Override
    public boolean phaseExecute() {

        DeploymentContext context = deploymentContext;
        context.put("PHASE", " PREPARE ");

        // If the status cannot be sent, the phase fails before preparing and without setting
        // FTD_SN_001.
        boolean sendStatus = DeploymentHelper.clusterAppConfApplyStatusSend(context);
        if (!sendStatus) {
            return false;
        }

        // In case of force deployment, record the force option in the deployment info table
        if (isForceDeployNeeded()) {
            // A failed update ends the phase before prepare runs.
            boolean status = updateDeploymentInfoTableWithForceOption();
            if (!status) {
                return false;
            }
        }

        boolean prepareStatus = executePrepare(context);
        if (!prepareStatus) {
            // Only an executePrepare failure sets FTD_SN_001 here; the earlier returns set no
            // error details in this method.
            DeploymentHelper.setErrorDetailsinContext(FTDErrorsEnum.FTD_SN_001.getErrorCode(),
                    FTDErrorsEnum.FTD_SN_001.getErrorString(),
                    "", context);
        }
        return prepareStatus;
    }

    @Override
    public void handleFtdEvent(MessageType msg) {

        boolean isIgnorableEvent = DeploymentHelper.shouldIgnoreEvent(Phases.STANDBYAPPCONFIGPREPARE.toString(), msg);

        if (!isIgnorableEvent) {
            switch (msg.getName()) {
                case "Cluster-App-Conf-Rollback-Request":
                case "Cluster-App-UnArchive-Response":
                    // Both message names take the same abort path, which is given the message
                    // name.
                    DeploymentHelper.abortPolicyDeployOnMessage(deploymentContext, msg.getName());
                    break;

                case "End-Config-Sequence":
                    DeploymentHelper.abortPolicyDeployOnEndConfigSequence(deploymentContext);
                    break;

                default:
                    logger.debug("Ignoring " + msg.getName() + " in StandbyPrepare Phase");
                    break;
            }
        }

    }

    @Override
    public Map<String, List<Phase>> getRollbackPhases(DeploymentContext context) {

        // For app sync the helper gets the error from readDeployErrorForLina, and STANDBY_CLEAN is
        // returned before any of the rollback message handling below.
        if (context.getDeploymentType() == EnumeratedDeploymentTypes.APP_SYNC_PROCESS) {
            DeploymentHelper.handleNJFailuresOnStandbyAndSendUnarchiveResponse(context,
                    DeploymentHelper.readDeployErrorForLina());
            return DeploymentHelper.getRollbackPhases(context,
                    "STANDBY_CLEAN");
        }

        // Only when no ROLLBACK_MESSAGE is stored can this node send its own unarchive response.
        if (context.get("ROLLBACK_MESSAGE") != null) {
            DeploymentHelper.updateRollbackParams(context);
        } else {

            // Failure on this node: send the unarchive response with the failure reason
            if (DeploymentHelper.isFailureOfHAInCurrentNode(context)) {
                DeploymentHelper.updateRollbackParamsWithMessage(context, "Cluster-App-UnArchive-Response");
                String failureReason = DeploymentHelper.readDeployErrorForLina();
                DeploymentHelper.sendClusterAppUnarchiveResponse(context, failureReason);
            }
        }

        // SSP rollback phases are chosen only on KP devices when the deploy is not a break
        // deployment; every other case gets DEFAULT_STANDBY_ROLLBACK.
        if (Util.isKP() && !DeploymentHelper.isBreakDeployment(context)) {
            return DeploymentHelper.getRollbackPhases(context,
                    "STANDBY_SSP_ROLLBACK");
        } else {
            return DeploymentHelper.getRollbackPhases(context,
                    "DEFAULT_STANDBY_ROLLBACK");
        }
    }

}
