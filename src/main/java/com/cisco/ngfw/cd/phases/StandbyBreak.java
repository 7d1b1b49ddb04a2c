/*
 * Runs the standby side of breaking an HA pair. phaseExecute marks the LINA config as pending and
 * blocks on a PhaseWaitNotify until handleFtdEvent or one of the abort handlers calls signalDone.
 * handleFtdEvent sets the shared isError flag on a rollback request, a missing context or a failed
 * HA state file update. It releases the wait on those errors or when this node reports the
 * cluster-disabled state. After waking, phaseExecute returns false only for a recorded rollback
 * request; otherwise it pushes the post-break CLI list, taken from the policy DB or a fixed
 * default, and rewrites the HA state file.
 */
package com.cisco.ngfw.cd.phases;

import com.cisco.ngfw.cd.api.AbstractDeploymentPhase;
import com.cisco.ngfw.cd.api.Phase;
import com.cisco.ngfw.cd.error.FTDErrorsEnum;
import com.cisco.ngfw.cd.utility.DeploymentContext;
import com.cisco.ngfw.cd.utility.DeploymentHelper;
import com.cisco.ngfw.configdispatcher.deploymentdb.DeploymentDbHandler;
import com.cisco.ngfw.configdispatcher.enums.EnumeratedDeploymentModes;
import com.cisco.ngfw.configdispatcher.utils.PhaseWaitNotify;
import com.cisco.ngfw.messages.ClusteringMessage;
import com.cisco.ngfw.messages.DeploymentStatus;
import com.cisco.ngfw.messages.MessageType;
import com.cisco.ngfw.messages.NodeStatus;
import com.cisco.ngfw.utils.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class StandbyBreak extends AbstractDeploymentPhase {

    private static final Logger logger = Logger.getLogger(StandbyBreak.class);
    /**
     * Gate shared between the blocking phaseExecute and the handlers; any signalDone call releases
     * holdTillDone.
     */
    private final PhaseWaitNotify phaseWaitNotify = new PhaseWaitNotify();
    /**
     * Set by handleFtdEvent and read by phaseExecute after the wait. It is only ever set to true,
     * so once set, every later handled event that reaches the end of handleFtdEvent signals again.
     */
    private boolean isError = false;

    @Override
    public boolean phaseExecute() {

        deploymentContext.setLinaConfigStatus("LINA_CONFIG_APPLY_PENDING");

        try {
            logger.info("StandbyBreak Phase - Going into an infinite wait, to process events");
            // Blocks until signalDone is called; an interrupt is only logged, and execution falls
            // through to the commit as if the wait had been signalled.
            phaseWaitNotify.holdTillDone();
            logger.info("StandbyBreak Phase - Out of the infinite wait");

        } catch (InterruptedException e) {
            logger.debug("StandbyBreak Phase Phase is interrupted");
        }

        logger.debug("StandbyBreak Phase is stopping.");

        // Only an error recorded together with ROLLBACK_MESSAGE set to the rollback request ends
        // the phase with false. An error from a failed HA state file write falls through to the
        // commit below.
        if (isError) {
            if ("Cluster-App-Conf-Rollback-Request".equals(getDeploymentContext().get("ROLLBACK_MESSAGE"))) {
                logger.error("StandbyBreak Phase is notified with an error=" );
                return false;
            }
        }

        try {
            logger.debug("StandbyBreak Phase - Starting commitBreakLinaConfig.");
            // Passes true as purgeHitCount to sendConfiguration. The HA state file is updated
            // after the CLIs are sent; a failed update marks the deployment FAILURE, but the
            // method still returns true.
            commitBreakLinaConfig(true);
            if(!DeploymentHelper.updateHaStateFileOnBreak(deploymentContext)) {
                deploymentContext.setDeploymentStatus(DeploymentStatus.Status.FAILURE.toString());
            }
        }
        catch(Exception exp) {
            logger.error("Error in Lina Commit Phase" , exp);
            String errorContent = "Error in lina apply phase due to  " + exp.getMessage();
            DeploymentHelper.setErrorDetailsinContext(FTDErrorsEnum.FTD_LN_001.getErrorCode(),
                    FTDErrorsEnum.FTD_LN_001.getErrorString(), errorContent, deploymentContext);
            deploymentContext.setDeploymentStatus(DeploymentStatus.Status.FAILURE.toString());
        }

        logger.info("StandbyBreak Phase is notified without any error");
        return true;
    }

    @Override
    public void handleFtdEvent(MessageType msg) {

        // Events the helper deems irrelevant to the current phase return before any state changes
        // or signalling.
        boolean isIgnorableEvent = DeploymentHelper.shouldIgnoreEvent(getCurrentPhaseName(), msg);
        if (isIgnorableEvent) {
            return;
        }

        int state = -1;
        DeploymentContext context = getDeploymentContext();
        boolean isClusterStateDisabled = false;
        if(context != null){
            ClusteringMessage clusteringMsg =
                    DeploymentHelper.parseclusteringMessage(msg);

            switch (msg.getName()) {

                case "Cluster-Node-State-Event":
                    state = clusteringMsg.getState();
                    int msgNodeId = clusteringMsg.getNodeId();
                    logger.debug(String.format("Received a cluster node state event while in StandbyBreak phase from node=%d, with state=%s", msgNodeId , state));

                    // A state event addressed to another node returns without signalling, even if
                    // isError is already set.
                    if (DeploymentHelper.isMessageForMe(clusteringMsg)) {

                        DeploymentHelper.updateNodeStateAndSendMsgToCcm(clusteringMsg);
                        // Only the disabled state ends the wait; the HA state file is written here
                        // and again by phaseExecute after the commit.
                        if (DeploymentHelper.getNodeStateFromState(state) == NodeStatus.State.CLUSTER_STATE_DISABLED) {
                            logger.debug("The event received is valid. Processing the event-state=" + state);
                            if(!DeploymentHelper.updateHaStateFileOnBreak(context)) {
                                isError = true;
                            }
                            isClusterStateDisabled = true;
                        } else {
                            // Ignore state change in this phase
                            logger.debug("Received an invalid event in StandbyBreak Phase with state=" +
                                    state + " . Ignoring it.");
                        }
                    } else {
                        logger.error("The message was expected to be for this standby node");
                        return;
                    }

                    break;
                case "Cluster-App-Conf-Rollback-Request":
                    // Records the rollback and sets isError, so the wait ends and phaseExecute
                    // returns false when ROLLBACK_MESSAGE matches this name.
                    DeploymentHelper.updateRollbackParamsWithMessage(context, msg.getName());
                    isError = true;
                    break;
                default:
                    logger.debug("Ignoring " + msg
                                    .getName() + " in StandbyBreak Phase");
            }
        }
        else{
            // Without a context no event can be interpreted, so the phase is released with isError
            // set.
            isError = true;
            logger.error("Failed to read DeploymentContext from DB");
        }

        if (isError || isClusterStateDisabled) {
            phaseWaitNotify.signalDone();
        }
    }

    @Override
    public void onError(String error, DeploymentContext context) {
    }

    /**
     * Builds the command list and sends it in one sendConfiguration call. Example: if the policy
     * DB yields two CLIs, three commands are sent, those two plus write memory. If it yields null
     * or an empty array, the four default clear commands plus write memory, five in total, are
     * sent. On any failure ROLLBACK_REQUIRED is set to false and the exception is rethrown to
     * phaseExecute.
     */
    private void commitBreakLinaConfig(boolean purgeHitCount) throws Exception {

        try {
            List<String> commands = new ArrayList<>();
            String breakDeploymentDB = deploymentContext.getPolicyDbPath();
            logger.debug("Break deployment db : " +breakDeploymentDB);
    
            String[] postBreakClis = getPostBreakCLIs(breakDeploymentDB);
            if (null != postBreakClis && 0 != postBreakClis.length) {
                for (String eachCli : postBreakClis) {
                    commands.add(eachCli);
                }
            }
            else
            {
                commands.add("clear configure snmp-server");
                commands.add("clear configure interface");
                commands.add("clear configure failover");
                commands.add("clear configure interface");
            }
    
            commands.add("write memory");
            DeploymentHelper.sendConfiguration(commands, purgeHitCount, deploymentContext);
            return ;
        } catch (Exception e) {
            logger.error("Exception occurred while commitBreakLinaConfig due to ", e);
            deploymentContext.put("ROLLBACK_REQUIRED", "false");
            logger.error("TBR : No rollback required for failures, so linaRollback and Policy apply rollback will be skipped");
            throw e;
        }
    }

    /**
     * Returns null when the path is null, the DB connection fails or reading throws, which makes
     * commitBreakLinaConfig use the default clear commands. The path goes through Util.relocate
     * before connecting.
     */
    private String[] getPostBreakCLIs(String breakDeploymentDB) {

        String[] postBreakClis = null;
        if (breakDeploymentDB != null) {
            breakDeploymentDB = Util.relocate(breakDeploymentDB);
            try {
                DeploymentDbHandler dbHandler = new DeploymentDbHandler();
                boolean isConnected = dbHandler.connect(breakDeploymentDB);
                if (isConnected) {
                    postBreakClis = dbHandler.getPostBreakCliOnStandby();
                    logger.debug("Additional postBreak CLI in breeakDeploymentDB " + Arrays.toString(postBreakClis));
                }
                else {
                    logger.error("Unable to connect to break deployment DB " + breakDeploymentDB);
                }
            } catch (Exception ex) {
                String msg = ex.getMessage();
                // Errors whose message contains this text are logged without the stack trace; all
                // others log the full exception.
                if (msg != null && msg.contains("SQL error or missing database")) {
                    logger.error("postBreakCli exception is " + msg);
                } else {
                    logger.error("postBreakCli exception is ", ex);
                }
            }

        }

        return postBreakClis;
    }

    @Override
    public void handleAbortHaDeploymentInPhase(MessageType abortMsg) {
        // Releases the wait without setting isError, so phaseExecute proceeds to the commit.
        phaseWaitNotify.signalDone();
    }

    @Override
    public void handleAbortHaDeployment(MessageType msg) {

        logger.error("AbortHaDeployment received in StandbyBreak. Ignoring");
        // Despite the log text, the abort is handled by delegating, which releases the wait.
        handleAbortHaDeploymentInPhase(msg);
    }

    @Override
    public Map<String, List<Phase>> getRollbackPhases(DeploymentContext context) {
        // An HA failure on this node updates the rollback parameters and returns null, so no
        // rollback phases run. Otherwise only HA_STANDBY mode gets a rollback set, and every other
        // mode also gets null.
        if(DeploymentHelper.isFailureOfHAInCurrentNode(context)) {
            DeploymentHelper.updateRollbackParams(context);
            return null;
        }
        if (context.getDeploymentMode() == EnumeratedDeploymentModes.HA_STANDBY) {
            return DeploymentHelper
                    .getRollbackPhases(context, "HA_STANDBY_LINA_FILE_COPY_ROLLBACK");
        }
        return null;
    }

}
