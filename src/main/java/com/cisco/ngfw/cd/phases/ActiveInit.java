/*
 * Starts a deployment on the active node by requesting a cluster hold, then fails the phase if a
 * peer-failed node state event has been handled. The isError flag links handleFtdEvent, which sets
 * it, to phaseExecute, which reads it, and postProcess resets it so the next run starts with no
 * error.
 */
package com.cisco.ngfw.cd.phases;

import com.cisco.ngfw.cd.api.AbstractDeploymentPhase;
import com.cisco.ngfw.cd.api.Phase;
import com.cisco.ngfw.cd.utility.DeploymentContext;
import com.cisco.ngfw.cd.utility.DeploymentHelper;
import com.cisco.ngfw.cd.utility.Phases;
import com.cisco.ngfw.configdispatcher.enums.Constants;
import com.cisco.ngfw.configdispatcher.enums.EnumeratedDeploymentTypes;
import com.cisco.ngfw.configdispatcher.enums.HaNodeState;
import com.cisco.ngfw.messages.MessageType;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class ActiveInit extends AbstractDeploymentPhase {

    private static Logger logger = Logger.getLogger(ActiveInit.class);

    /**
     * Set only by a peer-failed Cluster-Node-State-Event; read once after the hold request.
     */
    boolean isError = false;

    @Override
    public boolean phaseExecute() {

        DeploymentContext context = getDeploymentContext();
        Integer appSynchTimeout = -1;
        String deviceVersionOfPeer = null;
        long heartBeatTimeStampFromPeer = 0;
        boolean sendAppSynchTimeout = false;

        // Only app-sync deployments ask the hold request to carry the app-sync timeout.
        if (context.getDeploymentType() == EnumeratedDeploymentTypes.APP_SYNC_PROCESS) {
            sendAppSynchTimeout = true;
        }

        // A refused hold fails the phase at once, without marking the deployment failed.
        if (!DeploymentHelper.requestClusterHold(context, sendAppSynchTimeout, Constants.DEFAULT_CMD_TIMEOUT)) {
            return false;
        }

        // Reflects any peer-failed event handled before this check; only then is the deployment
        // marked failed.
        if (isError) {
            DeploymentHelper.updateDeploymentAsFailed(context);
        }
        return (!isError);

    }

    @Override
    public void postProcess() {
        super.postProcess();
        isError = false;
    }

    @Override
    public void onError(String error, DeploymentContext context) {

    }

    @Override
    public void handleFtdEvent(MessageType msg) {
        logger.debug("Received " + msg.getName() + " in ActiveInit Phase");
        boolean isIgnorableEvent = DeploymentHelper.shouldIgnoreEvent(Phases.ACTIVEINIT.toString(), msg);
        if (isIgnorableEvent) {
            logger.info(String.format("Ignoring %s in %s", msg.getName(), Phases.ACTIVEINIT.toString()));
            return;
        }
        // Only a Cluster-Node-State-Event whose state is peer-failed changes anything; every other
        // event falls through to the debug log.
        switch (msg.getName()) {
            case "Cluster-Node-State-Event":

                if (DeploymentHelper.getStateFromNSE(msg) == HaNodeState.HA_STATE_PEER_FAILED) {
                    DeploymentHelper.handlePeerFailedNSEOnActive(msg, deploymentContext);
                    isError = true;
                }
                break;
            default:
        }

        logger.debug("Ignoring " + msg.getName() + " in ActiveInit Phase");
    }

    @Override
    public Map<String, List<Phase>> getRollbackPhases(DeploymentContext context) {
        return DeploymentHelper.getRollbackPhases(context, "DEFAULT_ACTIVE_ROLLBACK");
    }
}
