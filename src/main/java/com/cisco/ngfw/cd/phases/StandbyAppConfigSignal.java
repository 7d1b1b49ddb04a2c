/*
 * Runs the signal step of an app config deploy on an HA standby node, as a variant of
 * AppConfigSignal. phaseExecute sends the cluster apply status and then calls executeSignal,
 * setting FTD_SN_003 if signalling fails. A cluster rollback request or an end-config-sequence
 * message aborts the deploy. getRollbackPhases follows the same order as the standby prepare phase
 * but answers the peer with an app config apply response and uses signal-specific rollback sets.
 */
package com.cisco.ngfw.cd.phases;

import com.cisco.ngfw.cd.api.Phase;
import com.cisco.ngfw.cd.error.FTDErrorsEnum;
import com.cisco.ngfw.cd.utility.DeploymentContext;
import com.cisco.ngfw.cd.utility.DeploymentHelper;
import com.cisco.ngfw.cd.utility.MessageHelper;
import com.cisco.ngfw.cd.utility.Phases;
import com.cisco.ngfw.configdispatcher.enums.EnumeratedDeploymentTypes;
import com.cisco.ngfw.messages.MessageType;
import com.cisco.ngfw.utils.Util;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class StandbyAppConfigSignal extends AppConfigSignal {

    private static Logger logger = Logger.getLogger(StandbyAppConfigSignal.class);


    @Override
    public boolean phaseExecute() {

        DeploymentContext context = deploymentContext;
        context.put("PHASE", " SIGNAL ");

        // A failed status send ends the phase before signalling and sets no FTD_SN_003.
        boolean sendStatus = DeploymentHelper.clusterAppConfApplyStatusSend(context);
        if (!sendStatus) {
            return false;
        }

        boolean signalStatus = executeSignal(context);
        if (!signalStatus) {
            DeploymentHelper.setErrorDetailsinContext(FTDErrorsEnum.FTD_SN_003.getErrorCode(),
                    FTDErrorsEnum.FTD_SN_003.getErrorString(),
                    "", context);
        }
        return signalStatus;
    }

    @Override
    public void handleFtdEvent(MessageType msg) {

        boolean isIgnorableEvent = DeploymentHelper.shouldIgnoreEvent(Phases.STANDBYAPPCONFIGSIGNAL.toString(), msg);

        if (!isIgnorableEvent) {
            switch (msg.getName()) {

                // An unarchive response is not handled here and falls to the default log line.
                case "Cluster-App-Conf-Rollback-Request":
                    DeploymentHelper.abortPolicyDeployOnMessage(deploymentContext, msg.getName());
                    break;

                case "End-Config-Sequence":
                    DeploymentHelper.abortPolicyDeployOnEndConfigSequence(deploymentContext);
                    break;

                default:
                    logger.debug("Ignoring " + msg.getName() + " in StandbySignal Phase");
                    break;
            }
        }
    }

    @Override
    public Map<String, List<Phase>> getRollbackPhases(DeploymentContext context) {

        // For app sync the helper sends the apply response and only STANDBY_CLEAN is returned,
        // skipping the rollback message handling below.
        if (context.getDeploymentType() == EnumeratedDeploymentTypes.APP_SYNC_PROCESS) {
            DeploymentHelper.handleNJFailuresOnStandbyAndSendClusterAppConfApplyResp(context);
            return DeploymentHelper.getRollbackPhases(context,
                    "STANDBY_CLEAN");
        }

        // With no stored ROLLBACK_MESSAGE, this node sends its own apply response only when the
        // failure occurred here.
        if (context.get("ROLLBACK_MESSAGE") != null) {
            DeploymentHelper.updateRollbackParams(context);
        } else {

            // Failure on this node: send the app config apply response
            if (DeploymentHelper.isFailureOfHAInCurrentNode(context)) {
                DeploymentHelper.updateRollbackParamsWithMessage(context, "Cluster-App-Conf-Apply-Response");
                MessageHelper.sendClusterAppConfApplyResponse(context);
            }
        }

        // The SSP-plus-signal rollback set needs a KP device and a deploy that is not a break
        // deployment; otherwise STANDBY_SIGNAL_ROLLBACK is used.
        if (Util.isKP() && !DeploymentHelper.isBreakDeployment(context)) {
            return DeploymentHelper.getRollbackPhases(context,
                    "STANDBY_SSP_PLUS_APPCONFIG_SIGNAL_ROLLBACK");

        } else {
            return DeploymentHelper.getRollbackPhases(context,
                    "STANDBY_SIGNAL_ROLLBACK");
        }
    }


}
