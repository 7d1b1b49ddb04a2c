/*
 * Standby-side SSP phase that sends Cluster-Ssp-Deploy-Response to the peer and succeeds only when
 * delivery is confirmed. For an SSP-only deployment on an HA standby, phaseExecute also sets the
 * deployment status to SUCCESS or FAILURE from that result. While it runs, the phase accepts only
 * SSP deploy responses and SSP rollback requests, and it records a rollback request in the
 * rollback parameters. getRollbackPhases returns the standby SSP rollback set, first sending a
 * failure response when HA failed on this node.
 */
package com.cisco.ngfw.cd.phases;

import com.cisco.ngfw.cd.api.AbstractDeploymentPhase;
import com.cisco.ngfw.cd.api.Phase;
import com.cisco.ngfw.cd.messagehandlers.ClusterAppConfGenericRespHandler;
import com.cisco.ngfw.cd.messages.CdMessageTypes;
import com.cisco.ngfw.cd.utility.DeploymentContext;
import com.cisco.ngfw.cd.utility.DeploymentHelper;
import com.cisco.ngfw.cd.utility.MessageHelper;
import com.cisco.ngfw.configdispatcher.enums.Constants;
import com.cisco.ngfw.configdispatcher.enums.EnumeratedDeploymentModes;
import com.cisco.ngfw.configdispatcher.enums.EnumeratedDeploymentTypes;
import com.cisco.ngfw.messages.DeploymentStatus;
import com.cisco.ngfw.messages.MessageType;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class NotifySspApplyDone extends AbstractDeploymentPhase {

  private static Logger logger = Logger.getLogger(NotifySspApplyDone.class);

  @Override
  public boolean phaseExecute () {

      boolean status = false;
      DeploymentContext context = getDeploymentContext();

      try {
         status = sendSSPApplyDone(context);
         return status;
      } finally {

          // The finally block runs even if sendSSPApplyDone throws; status then stays false, so
          // FAILURE is recorded.
          if (context.getDeploymentType().equals(EnumeratedDeploymentTypes.SSP_ONLY_DEPLOY)
              && context.getDeploymentMode() == EnumeratedDeploymentModes.HA_STANDBY) {

              DeploymentStatus.Status deplStatus = status ? DeploymentStatus.Status.SUCCESS : DeploymentStatus.Status.FAILURE;
              context.setDeploymentStatus(deplStatus.toString());
          }
      }
  }

  /**
   * Puts message status 1 and the message type into the context, then sends through the generic
   * response handler with the default timeout; any exception counts as failure.
   */
  boolean sendSSPApplyDone(DeploymentContext context) {
      Map<String, Object> clusterAppConfApplyReqAckMap = null;

      logger.debug("Trying to send Cluster-Ssp-Deploy-Responserequest to peer CD");
      context.put("DC_CLUSTERING_MESSAGE_STATUS", 1);
      context.put("DC_CLUSTERING_MESSAGE_TYPE", "Cluster-Ssp-Deploy-Response");
      ClusterAppConfGenericRespHandler appConfApplyRespMsgHandler = (ClusterAppConfGenericRespHandler) CdMessageTypes.CLUSTER_GENERIC_RESPONSE.getCdMessageHandler();
      try {
          clusterAppConfApplyReqAckMap =
                  appConfApplyRespMsgHandler.sendCommandAndGetResponse(context, Constants.DEFAULT_CMD_TIMEOUT);
      } catch (Exception e) {
          logger.error("Error while sending Cluster-Ssp-Deploy-Response ", e);
          return false;
      }
      // Delivery counts only with a non-null map, no "error" entry and a confirmation status of
      // exactly 1.
      if (clusterAppConfApplyReqAckMap != null && clusterAppConfApplyReqAckMap.get("error") == null
              && ((Integer) clusterAppConfApplyReqAckMap.get("ClusterMsgDeliveryConfirmationStatus"))
              == 1) {
          return true;
      } else {
          logger.error("Failed to send Cluster-Ssp-Deploy-Response");
          return false;
      }

  }

  @Override
  public void onError (String error, DeploymentContext context) {

  }

  @Override
  public boolean canPhaseProcessEvent(MessageType message) {
      boolean retVal = false;

      switch (message.getName()) {
          case "Cluster-Ssp-Deploy-Response":
          case "Cluster-Ssp-Rollback-Request": {
              retVal = true;
              break;
          }
          default: {
              break;
          }
      }

      return retVal;
  }

  @Override
  public void handleFtdEvent(MessageType msg) {
      boolean isIgnorableEvent = DeploymentHelper.shouldIgnoreEvent(getCurrentPhaseName(), msg);
      if(isIgnorableEvent) {
            logger.info(String.format("Ignoring %s in %s", msg.getName(), getCurrentPhaseName()));
            return;
      }

      logger.debug("Received " + msg.getName() + " in Phase:" + getCurrentPhaseName());

      switch (msg.getName()) {
          // A rollback request from the active unit can arrive while in this phase.
          case "Cluster-Ssp-Rollback-Request": {
              // Only records the request in the rollback parameters; the phase's own result is
              // left as it is.
              DeploymentHelper.updateRollbackParamsWithMessage(deploymentContext, "Cluster-Ssp-Rollback-Request");
              break;
          }
          default: {
              logger.debug("Ignoring "+ msg.getName() +" in Phase:" + getCurrentPhaseName());
          }
      }
  }

  @Override
  public Map<String, List<Phase>> getRollbackPhases(DeploymentContext context) {
    // When HA failed on this node, the peer is first sent a failure deploy response; the rollback
    // set is the same either way.
    if (DeploymentHelper.isFailureOfHAInCurrentNode(context)) {
      //Standby in HA or scale units
      DeploymentHelper.updateRollbackParamsWithMessage(context, "Cluster-Ssp-Deploy-Response");
        MessageHelper.sendClusterSspDeployResponseForFailure (context);
    }

    return DeploymentHelper.getRollbackPhases(context, "STANDBY_SSP_ROLLBACK");
  }
}
