/*
 * Lina-only version of the active unit's finalize notification. It refreshes the HA state, sends
 * Cluster-App-Conf-Finalize-Request to the standby, then blocks on phaseWaitNotify until
 * handleFtdEvent receives Cluster-App-Conf-Finalize-Response or an HA abort releases it. The
 * response status decides what goes into the remote app config status and the deployment log, but
 * it never makes the phase fail. Only a send that throws makes phaseExecute return false.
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
import com.cisco.ngfw.configdispatcher.utils.PhaseWaitNotify;
import com.cisco.ngfw.messages.ClusteringMessage;
import com.cisco.ngfw.messages.DeploymentStatus;
import com.cisco.ngfw.messages.JibxXMLUtility;
import com.cisco.ngfw.messages.MessageType;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class NotifyLinaApplyLinaOnly extends  AbstractDeploymentPhase{
private static Logger logger = Logger.getLogger(NotifyLinaApplyLinaOnly.class);

  /**
   * Links phaseExecute, which waits on it, with handleFtdEvent and handleAbortHaDeploymentInPhase,
   * which release it.
   */
  private final PhaseWaitNotify phaseWaitNotify = new PhaseWaitNotify();
  @Override
  public void onError (String error, DeploymentContext context) {
  }
  @Override
  public boolean phaseExecute () {
    // With no live peer there is nothing to finalize, so the phase succeeds without sending or
    // waiting.
    if (!DeploymentHelper.checkPeerAliveStatusFromContext(getDeploymentContext())) {
      logger.info("Peer is not alive, hence skipping sending Cluster-App-Conf-Finalize-Request request to standby");
      return true;
    }

    try {

        DeploymentHelper.refreshAndGetHAStateInfo();
        logger.info("Notifying the LinaApply Status to Standby/Slave Node..");
        ClusterAppConfFinalizeRequestHandler clusterAppConfFinalizeRequestHandler = (ClusterAppConfFinalizeRequestHandler)
          CdMessageTypes.CLUSTER_APP_CONF_FINALIZE_REQUEST.getCdMessageHandler();

        // The returned map is not inspected here; the outcome comes from the later
        // Finalize-Response event instead.
        clusterAppConfFinalizeRequestHandler.sendCommandAndGetResponse(getDeploymentContext(), Constants.DEFAULT_CMD_TIMEOUT);

      }
      catch(Exception e) {
        logger.error("Exception while sending finalize request to standby"
          + e);
        return false;
      }

    try {
      // Waits until a Finalize-Response or an HA abort calls signalDone.
      phaseWaitNotify.holdTillDone();

    } catch (InterruptedException e) {
      // An interrupt is only logged, and the phase still reports success.
      logger.error("ActiveFinalize phase interrupted", e);

    }
    return true;

  }
  @Override
  public void handleFtdEvent (MessageType msg) {
      boolean isIgnorableEvent = DeploymentHelper.shouldIgnoreEvent(Phases.NOTIFYLINAAPPLY.toString(), msg);
      if(!isIgnorableEvent) {
        if(msg.getName().equalsIgnoreCase("Cluster-App-Conf-Finalize-Response")) {
          DeploymentHelper.addClusterTagifNotpresent(msg);
          // The helper adjusts the message before its content is unmarshalled into a
          // ClusteringMessage to read the status.
          ClusteringMessage responseMessage = (ClusteringMessage)JibxXMLUtility.unmarshallMessage(msg.getContent(), ClusteringMessage.class);
          int status = responseMessage.getStatus();
          Integer nodeId = msg.getFrom().getNodeId();
          DeploymentStatus deploymentStatusMsg = deploymentContext.getDeploymentStatusMsg();
          logger.debug("Received Finalize-Response from node=" + nodeId + " with status=" + status);
          // Status 1 means the standby finalized. For example, node 2 with status 1 sets
          // STANDBY_FINALIZE_SUCCESS_2, while any other status sets STANDBY_FINALIZE_FAILED_2 and
          // logs the failure without any rollback.
          if(status == 1){
            deploymentContext.setRemoteAppConfigStatus("STANDBY_FINALIZE_SUCCESS_" + nodeId);
            deploymentStatusMsg.setLog(deploymentStatusMsg.getLog()
                    + "\nFinalize in Slave/Standby Node's App Config - Success:- Node ID: [" + nodeId + "]");
          }
          else{
            logger.info("Will not rollback upon finalize failure on Standby");
            deploymentContext.setRemoteAppConfigStatus("STANDBY_FINALIZE_FAILED_" + nodeId);
            deploymentStatusMsg.setLog(deploymentStatusMsg.getLog()
                    + "\nCluster App/Sensor Config Finalize failure on Standby/Slave Unit Node Id: ["
                    + nodeId + "]; It is Catastrophic failure, system is unstable.Please try Re-Initiating Deployment.");

          }
          // Any Finalize-Response, success or failure, releases the waiting phaseExecute.
          phaseWaitNotify.signalDone();
        }
      }
    }

  @Override
  public void handleAbortHaDeploymentInPhase(MessageType abortMsg) {
    // An HA abort also releases the wait, after which phaseExecute returns true.
    phaseWaitNotify.signalDone();
  }

  @Override
    public Map<String, List<Phase>> getRollbackPhases(DeploymentContext context) {
        // Same rollback choice as the non-Lina-only phase: the HA-failure branch only adds the
        // ROLLBACK_INITIATED and ROLLBACK_MESSAGE markers before returning
        // DEFAULT_ACTIVE_ROLLBACK.
        if (context.getDeploymentMode() != EnumeratedDeploymentModes.SINGLE_DEVICE_MODE && DeploymentHelper.isFailureOfHAInCurrentNode(context) ) {
            try {
                context.put("ROLLBACK_INITIATED", "ROLLBACK_INITIATED");
                context.put("ROLLBACK_MESSAGE", "Cluster-App-Conf-Rollback-Request");

                return DeploymentHelper.getRollbackPhases(context, "DEFAULT_ACTIVE_ROLLBACK");
            } catch (Exception e) {
                logger.error ("Error in getRollbackphases of NotifyLinaApply due to  ", e);
            }
        }
        return DeploymentHelper.getRollbackPhases(context, "DEFAULT_ACTIVE_ROLLBACK");
    }
  
}
