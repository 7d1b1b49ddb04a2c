/*
 * Finalizes the app config on the active node and, when the peer is alive, waits for the peer's
 * finalize response before the phase ends. phaseExecute sends a success status, finalizes locally,
 * then calls holdTillDone on a PhaseWaitNotify that handleFtdEvent signals on a
 * Cluster-App-Conf-Finalize-Response and the abort handler signals on an HA abort. The peer's
 * result goes into the context and the status log; a failed standby finalize is logged but starts
 * no rollback here.
 */
package com.cisco.ngfw.cd.phases;

import com.cisco.ngfw.cd.utility.DeploymentContext;
import com.cisco.ngfw.cd.utility.DeploymentHelper;
import com.cisco.ngfw.configdispatcher.enums.Constants;
import com.cisco.ngfw.configdispatcher.utils.PhaseWaitNotify;
import com.cisco.ngfw.messages.ClusteringMessage;
import com.cisco.ngfw.messages.DeploymentStatus;
import com.cisco.ngfw.messages.JibxXMLUtility;
import com.cisco.ngfw.messages.MessageType;

import org.apache.log4j.Logger;

public class ActiveFinalize extends Finalize {
    private static Logger logger = Logger.getLogger(ActiveFinalize.class);
    /**
     * Pairs the wait in phaseExecute with signalDone in the event and abort handlers; created once
     * per phase instance.
     */
    private final PhaseWaitNotify phaseWaitNotify;

    public ActiveFinalize() {
        phaseWaitNotify = new PhaseWaitNotify();
    }

    public boolean phaseExecute() {
        DeploymentContext context = getDeploymentContext();
        sendSuccessDeploymentStatusBeforeFinalize();
        executeFinalize(context);

        // With no live peer no response can come, so the phase returns true without waiting; the
        // ignored result of executeFinalize means a local finalize failure does not change this
        // return value.
        if (!DeploymentHelper.checkPeerAliveStatusFromContext(getDeploymentContext())) {
            return true;
        }

        context.put("DC_LINA_ARCHIVE_PATH", Constants.DEPLOY_PREFIX + Constants.ARCHIVE_NAME);
        try {
            // Returns true once signalled, whether the peer reported success, failure, or an abort
            // arrived; only an interrupt yields false.
            phaseWaitNotify.holdTillDone();
            return true;
        } catch (InterruptedException e) {
            logger.error("ActiveFinalize phase interrupted", e);
        }
        return false;
    }

    @Override
    public boolean canPhaseProcessEvent(MessageType message) {
        if (message.getName().equalsIgnoreCase("Cluster-App-Conf-Finalize-Response")){
            return true;
        }
        return false;
    }

    @Override
    public void handleFtdEvent(MessageType msg) {
        if (msg.getName().equalsIgnoreCase("Cluster-App-Conf-Finalize-Response")) {
            DeploymentHelper.addClusterTagifNotpresent(msg);
            ClusteringMessage responseMessage = (ClusteringMessage) JibxXMLUtility.unmarshallMessage(
                    msg.getContent(), ClusteringMessage.class);
            int status = responseMessage.getStatus();
            Integer nodeId = msg.getFrom().getNodeId();
            DeploymentStatus deploymentStatusMsg = deploymentContext.getDeploymentStatusMsg();
            logger.debug("Received Finalize-Response from node=" + nodeId + " with status=" + status);
            // Status 1 is success; any other value, e.g. 0, records
            // STANDBY_FINALIZE_FAILED_<nodeId> and a failure log line.
            if (status == 1) {
                deploymentContext.setRemoteAppConfigStatus("STANDBY_FINALIZE_SUCCESS_" + nodeId);
                deploymentStatusMsg.appendLog("Finalize in Slave/Standby Node's App Config - Success:- " + "Node ID: [" + nodeId + "]");
            } else {
                logger.info("Will not rollback upon finalize failure on Standby");
                deploymentContext.setRemoteAppConfigStatus("STANDBY_FINALIZE_FAILED_" + nodeId);
                deploymentStatusMsg.appendLog(
                        "Cluster App/Sensor Config Finalize failure on Standby/Slave Unit " + "Node Id: [" + nodeId + "]; " +
                                "It is Catastrophic failure, system is unstable." + "Please try Re-Initiating Deployment.");
            }
            // Signalled after either outcome so phaseExecute stops waiting.
            phaseWaitNotify.signalDone();
        }
    }

    @Override
    public void handleAbortHaDeploymentInPhase(MessageType abortMsg) {
        phaseWaitNotify.signalDone();
    }

    protected boolean executeFinalize(DeploymentContext context) {
        logger.info("Executing Finalize on Active..");
        cmdResult = finalizeAppConfig(context);
        // Both outcomes are handled here and the method always returns true.
        if (SUCCESS == cmdResult.exitValue) {
            handleFinalizeSuccess();
        } else {
            handleFinalizeFailure();
        }
        return true;
    }

    @Override
    protected void handleFinalizeSuccess() {
        deploymentContext.getDeploymentStatusMsg();
        logger.info("Finalize is successful...");
        deploymentContext.setDeploymentStatus(DeploymentStatus.Status.SUCCESS.toString());

        logger.debug(" Switch/Finalize in Active/Master Node's App Config - Success; " +
                "switching Active Node's App config to the new config =" + deploymentContext.getTransactionId());
        updateDeploymentStatusMsg("App/Sensor config Switch Successful in Active/Master Node;");
    }
}
