/*
 * Runs on the active unit after the local Lina apply. If the peer is alive and the Lina file copy
 * did not fail during break, it sends a Cluster-App-Conf-Finalize-Request to the standby and
 * checks the delivery confirmation. phaseExecute does not wait for the standby's answer. A
 * Cluster-App-Conf-Apply-Response that arrives later through handleFtdEvent only updates the
 * rollback parameters, and other cluster messages go to the shared cluster message processing.
 * getRollbackPhases always returns the default active rollback set.
 */
package com.cisco.ngfw.cd.phases;

import com.cisco.ngfw.cd.api.AbstractDeploymentPhase;
import com.cisco.ngfw.cd.api.Phase;
import com.cisco.ngfw.cd.messagehandlers.ClusterAppConfFinalizeRequestHandler;
import com.cisco.ngfw.cd.messages.CdMessageTypes;
import com.cisco.ngfw.cd.utility.DeploymentContext;
import com.cisco.ngfw.cd.utility.DeploymentHelper;
import com.cisco.ngfw.cd.utility.Phases;
import com.cisco.ngfw.configdispatcher.enums.Constants;
import com.cisco.ngfw.configdispatcher.enums.EnumeratedDeploymentModes;
import com.cisco.ngfw.messages.MessageType;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class NotifyLinaApply extends AbstractDeploymentPhase {
    private static Logger logger = Logger.getLogger(NotifyLinaApply.class);

    @Override
    public boolean phaseExecute () {
        try {
            // A dead peer is not a deployment failure: returning true lets the deployment go on
            // with this unit alone.
            if (!DeploymentHelper.checkPeerAliveStatusFromContext(getDeploymentContext())) {
                logger.info("Peer is not alive, hence skipping sending Cluster-App-Conf-Finalize-Request request to standby");
                return true;
            }
            // If the file copy to the standby failed during break, no finalize request is sent and
            // the phase still succeeds.
            if (DeploymentHelper.hasLinaFileCopyFailedDuringBreak(deploymentContext)) {
                logger.info("LinaFileCopy to standby failed during break. Not waiting for Cluster-App-Conf-Apply-Response from standby");
                return true;
            }

            logger.info("Notifying the LinaApply Status to Standby/Slave Node..");
            ClusterAppConfFinalizeRequestHandler clusterAppConfFinalizeRequestHandler = (ClusterAppConfFinalizeRequestHandler)
                    CdMessageTypes.CLUSTER_APP_CONF_FINALIZE_REQUEST.getCdMessageHandler();
            Map<String, Object> responseMap =  clusterAppConfFinalizeRequestHandler.sendCommandAndGetResponse(getDeploymentContext(), Constants.DEFAULT_CMD_TIMEOUT);
            // Only a confirmation status of exactly 1 counts as delivered, and a missing status
            // with no "error" entry passes too. A failure only appends a warning to the status
            // log, and the phase still returns true.
            Integer status = (Integer)responseMap.get("ClusterMsgDeliveryConfirmationStatus");
            if ((deploymentContext.get("error") != null) || (status != null && status != 1)){
                deploymentContext.getDeploymentStatusMsg().appendLog("\n Cluster Message Delivery failure for clusterAppConfigFinalizeRequestMessage; Slave/Standby Units configs are out of sync with Master/Active device; Please try Re-Initiating Deployment");
            }
            return true;
        }

        catch(Exception e) {
            logger.error("Exception while sending finalize request to standby"
                    + e);
            // Only an exception thrown while sending makes this phase fail; the delivery failures
            // above do not.
            return false;
        }
    }

    @Override
    public void onError(String error, DeploymentContext context) {

    }

    @Override
    public void handleFtdEvent (MessageType msg) {
      // Events that the helper marks as ignorable for this phase are dropped.
      boolean isIgnorableEvent = DeploymentHelper.shouldIgnoreEvent(Phases.NOTIFYLINAAPPLY.toString(), msg);
      if(!isIgnorableEvent) {
          // The standby's apply response only records its message name in the rollback parameters.
          // Every other event that is not ignored goes to the shared cluster config handler,
          // tagged with this phase.
          if("Cluster-App-Conf-Apply-Response".equalsIgnoreCase(msg.getName())){
                  DeploymentHelper.updateRollbackParamsWithMessage(deploymentContext,msg.getName());
          }
          else{
            DeploymentHelper.processClusterConfigMessage(deploymentContext, msg, Phases.NOTIFYLINAAPPLY);
          }

        }
    }

    @Override
    public Map<String, List<Phase>> getRollbackPhases(DeploymentContext context) {
      // Both paths use DEFAULT_ACTIVE_ROLLBACK; the HA branch only marks the context so the
      // rollback sends Cluster-App-Conf-Rollback-Request to the peer first.
      if (context.getDeploymentMode() != EnumeratedDeploymentModes.SINGLE_DEVICE_MODE && DeploymentHelper.isFailureOfHAInCurrentNode(context) ) {
            try {
                context.put("ROLLBACK_INITIATED", "ROLLBACK_INITIATED");
                context.put("ROLLBACK_MESSAGE", "Cluster-App-Conf-Rollback-Request");

                return DeploymentHelper.getRollbackPhases(context, "DEFAULT_ACTIVE_ROLLBACK");
            } catch (Exception e) {
                // A failure while marking the context is only logged, and execution falls through
                // to the same default rollback lookup.
                logger.error ("Error in getRollbackphases of NotifyLinaApply due to  ", e);
            }
        }
        return DeploymentHelper.getRollbackPhases(context, "DEFAULT_ACTIVE_ROLLBACK");

    }

}
