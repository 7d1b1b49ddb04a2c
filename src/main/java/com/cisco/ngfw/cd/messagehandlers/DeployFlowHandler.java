/*
 * Runs one deployment from start to finish when a start-deployment message arrives in the idle
 * state. It parses the message, then builds and persists a DeploymentContext, takes a config
 * backup and, for rollback types, prepares packages or a rollback file. It then checks the HA peer
 * or cluster role, submits a DeploymentTaskRunner for the workflow's phases to the shared executor
 * and blocks until it returns. The returned context decides the final status, whether a rollback
 * or end-config-sequence follows, and whether a status still has to go to CCM. EventCorrelator's
 * reference to the context is cleared in the finally block on every exit.
 */
package com.cisco.ngfw.cd.messagehandlers;

import com.cisco.ngfw.cd.Exceptions.MessageHandlerException;
import com.cisco.ngfw.cd.Exceptions.TimeoutException;
import com.cisco.ngfw.cd.api.IdleMessageHandler;
import com.cisco.ngfw.cd.api.Phase;
import com.cisco.ngfw.cd.database.DeploymentContextDBHandler;
import com.cisco.ngfw.cd.database.DeploymentContextRecord;
import com.cisco.ngfw.cd.events.EventCorrelator;
import com.cisco.ngfw.cd.messages.CdMessageTypes;
import com.cisco.ngfw.cd.utility.ClusteringResponseAggregator;
import com.cisco.ngfw.cd.utility.DeploymentContext;
import com.cisco.ngfw.cd.utility.DeploymentHelper;
import com.cisco.ngfw.cd.utility.PolicyBundleModifier;
import com.cisco.ngfw.cd.workflow.DeploymentTaskRunner;
import com.cisco.ngfw.cd.workflow.RegistryUtil;
import com.cisco.ngfw.configdispatcher.NodeCertEventProcessor;
import com.cisco.ngfw.configdispatcher.enums.EnumeratedDeploymentModes;
import com.cisco.ngfw.configdispatcher.enums.EnumeratedDeploymentTypes;
import com.cisco.ngfw.configdispatcher.utils.StringUtils;
import com.cisco.ngfw.messages.DeploymentStatus;
import com.cisco.ngfw.messages.MessageType;
import com.cisco.ngfw.messages.StartDeployment;
import com.cisco.ngfw.utils.PostDeployUtils;
import com.cisco.ngfw.utils.Util;

import java.util.List;
import java.util.concurrent.Future;

import org.apache.log4j.Logger;

public class DeployFlowHandler extends IdleMessageHandler {

    private static Logger logger = Logger.getLogger(DeployFlowHandler.class);
    /**
     * Created eagerly when the class loads, and the private constructor keeps getInstance
     * returning this one object; per-deployment state lives in local variables and the context,
     * not in fields.
     */
    private static DeployFlowHandler instance = new DeployFlowHandler();

    // Private Constructor for Singleton Pattern
    private DeployFlowHandler() {
    }

    public static DeployFlowHandler getInstance() {
        return instance;
    }

    @Override
    public void handleMessage(MessageType inputMessage) {

        // Declared outside the try so the catch block can tell how far setup got: a null message
        // means parsing failed, and a null context means the failure came before the context
        // existed.
        StartDeployment startDeploymentMessage = null;
        Integer peerNodeId = -1;
        EnumeratedDeploymentTypes dType = null;
        DeploymentContext context = null;
        try {
            startDeploymentMessage = StartDeployment.fromJson(inputMessage.getContent());
            // valueOf throws for an unknown or null type name, which lands in the generic catch
            // and is reported to CCM as a rejection.
            dType = EnumeratedDeploymentTypes.valueOf(startDeploymentMessage.getDeploymentType());
            logger.info(" Starting the Deployment Task");
            Thread.sleep(1000);
            /*
             * Deployment Context Initialization - Starts
             */
            context = getNewDeploymentContext(startDeploymentMessage);
            // Saved right away with status INPROGRESS so the catch block can later switch this
            // same record to FAILURE if anything below throws.
            DeploymentContextDBHandler.getInstance().saveDeploymentContext(context);

            // backup old config
            DeploymentHelper.conditionalConfigBackup(context, dType, null);

            // For a rollback deployment the required packages are adjusted before any status is
            // built or any workflow runs.
            if (EnumeratedDeploymentTypes.ROLLBACK_DEPLOYMENT == dType) {
                PolicyBundleModifier policyBundleModifier = new PolicyBundleModifier(context);
                policyBundleModifier.modifyRequiredPackages();
            }

            // Populate common fields in the DeploymentStatus message
            DeploymentStatus deploymentStatus = context.getDeploymentStatusMsg();
            // Sequence 0 and PENDING are the starting values of the context's status message; this
            // same object is the one checked and sent at the end.
            deploymentStatus.setTransactionId(startDeploymentMessage.getTransactionId());
            deploymentStatus.setSequenceId(0);
            deploymentStatus.setTimestamp(System.currentTimeMillis());
            deploymentStatus.setStatus(DeploymentStatus.Status.PENDING);

            // create the policy rollback file for manual rollback
            if (EnumeratedDeploymentTypes.MANUAL_ROLLBACK == dType) {
                // The manual rollback file is written after the common status fields are set,
                // since it receives the populated status message.
                DeploymentHelper.createPolicyRollbackFile(context, deploymentStatus);
            }
            /*
             * Deployment Context Initialization - Ends
             */
            logger.info(" Starting the Deployment Task");

            /*
             * Deployment Mode Logic - Starts
             */
            peerNodeId = DeploymentHelper.getPeerNodeId();
            PostDeployUtils.updateTelemetryFile(startDeploymentMessage.getTransactionId(),
                    PostDeployUtils.telemetryType.DEPLOYMENT_TYPE, dType != null ? dType.toString() : "");
            if (context.getDeploymentMode() == EnumeratedDeploymentModes.HA_ACTIVE) {

                // Taken once so that both places that may add SESSION_ID use the same value; the
                // later check only adds it if the first one did not.
                long sessionId = System.currentTimeMillis();
                // add the session id only if the peer supports it
                if (DeploymentHelper.checkFeatureSupportOnPeer(peerNodeId, "sessionIdFeature")) {
                    context.put("SESSION_ID", Long.valueOf(sessionId));
                }
                String peerDeviceVersion = null;
                // A non-null result is used as the peer's software version and means the peer
                // answered; null means no reply, and the deploy goes on without PEER_ALIVE.
                peerDeviceVersion = DeploymentHelper.isPeerAlive(context, peerNodeId, false);
                String currentDeviceVersion = Util.getDeviceSoftwareVersion();
                if (null != peerDeviceVersion) {
                    context.put("PEER_ALIVE", "true");
                    // If not a become standalone operation and versions don't
                    // match fail the deploy
                    if (dType != EnumeratedDeploymentTypes.BECOME_STAND_ALONE
                            && dType != EnumeratedDeploymentTypes.BECOME_STAND_ALONE_FORCE) {
                        // If the two versions differ on a normal deploy, FAILURE is saved and sent
                        // straight to CCM, and the method returns before any workflow is
                        // submitted; the finally block still runs.
                        if (!peerDeviceVersion.equals(currentDeviceVersion)) {
                            
                        	String rejectionLogMessage = "Device software version mismatch. This device " 
                                    + "version is " + currentDeviceVersion + ". Peer device version is " 
                                    + peerDeviceVersion;
                                logger.error("Deployment failed because of : " + rejectionLogMessage);

                                // Send the DeploymentStatus to CCM
                                context.setDeploymentStatus(DeploymentStatus.Status.FAILURE.toString());
                                deploymentStatus.setStatus(DeploymentStatus.Status.FAILURE);
                                deploymentStatus.setLog(rejectionLogMessage);
                                DeploymentHelper.saveDeploymentContext(context);
                                DeploymentHelper.getMsgRouter().getCcmCommunicator().sendDeploymentStatus(
                                        deploymentStatus, null);
                                return;
                        }
                        //For a become standalone deploy, check whether the peer supports rsync during break. If it does not,
                        //then do not try to rsync the packages
                    } else {
                        // Break-to-standalone deploys skip the version match and instead flag a
                        // peer version without rsync support during the break, so packages are not
                        // synced.
                        if (!StringUtils.doesDeviceSupportRsync(peerDeviceVersion)) {
                            context.put("DC_STANDBY_DOSENT_SUPPORT_RSYNC_DURING_BREAK", "true");
                        }
                    }
                } else {
                    logger.debug("Peer is not responding to heartbeats during deploy = " + dType);
                }
                // if Peer supports Session Id, then only add it
                if (!context.containsKey("SESSION_ID")
                        && DeploymentHelper.checkFeatureSupportOnPeer(peerNodeId, "sessionIdFeature")) {
                    context.put("SESSION_ID", Long.valueOf(sessionId));
                }
            } else if (context.getDeploymentMode() == EnumeratedDeploymentModes.CLUSTER_MASTER) {
                // In cluster master mode no heartbeat check is made: the peer is marked alive and
                // DC_PEER_NODE_ID is fixed at 254, which EndConfigSequenceCommandHandler then uses
                // as the destination instead of looking one up.
                logger.info("Peer is assumed to be alive as this device is ClusterMaster and the deploy is non-appsync");
                // Set values for an assumed-peer-alive scenario
                context.put("PEER_ALIVE", "true");
                context.put("DC_PEER_NODE_ID", Integer.valueOf(254));
            }

            // Both singletons receive the context before the workflow is submitted, so it is
            // available to them while the phases run.
            EventCorrelator.getInstance().setDeploymentContext(context);
            ClusteringResponseAggregator.getInstance().setDeploymentContext(context);
            /* Deployment Mode Logic - Ends */

            /*
             * Deployment WorkFlow Initialization - Starts
             */
            String workFLowName = DeploymentHelper.frameWorkflowName(context);
            // The workflow name is built from the context, and the registry maps it to the ordered
            // phase list that the runner executes.
            List<Phase> normalDeployPhases = RegistryUtil.getInstance().getWorkflowHelper().getPhases(workFLowName);
            DeploymentTaskRunner deploy = new DeploymentTaskRunner(workFLowName, normalDeployPhases, context);

            Future<DeploymentContext> taskFutureObj = RegistryUtil.getInstance()
                    .getCDExecutor().submit(deploy);
            // get() blocks this thread until the runner finishes; an execution failure or
            // interruption goes to the catch block and is reported as a rejection.
            DeploymentContext contextAfterDeploy = taskFutureObj.get();
            logger.debug("Value of isLinaEventFailure : " + contextAfterDeploy.isLinaEventFailure());
            /*
             * Deployment WorkFlow Initialization - Ends
             */

            /*
             * Rollback Deployment Implementation - Starts
             */
            if (hasDeploymentFailed(contextAfterDeploy)) {
                // After a failed phase, a rollback starts only for a normal deploy with no Lina
                // event failure. A failed rollback deployment instead releases the cluster hold
                // and sends end-config-sequence. A failed manual rollback, or a normal deploy with
                // a Lina event failure, gets neither.
                contextAfterDeploy.getDeploymentStatusMsg().setStatus(DeploymentStatus.Status.FAILURE);
              
                // Trigger Rollback only if there was no Lina event failure
                // and if the Deployment Task is not MANUAL or ROLLBACK
                // Deployment.
                if (!contextAfterDeploy.isLinaEventFailure() && dType != EnumeratedDeploymentTypes.MANUAL_ROLLBACK && dType != EnumeratedDeploymentTypes.ROLLBACK_DEPLOYMENT ) {
                    initiateRollback(contextAfterDeploy);
                } else if (dType == EnumeratedDeploymentTypes.ROLLBACK_DEPLOYMENT) {
                    releaseClusterHoldAndSendEndConfigSeq( contextAfterDeploy);
                }
            } else if (DeploymentStatus.Status.FAILURE.toString().equals(contextAfterDeploy.getDeploymentStatus())) {
                // No phase failed, yet the runner recorded a failure: no phase ran
                contextAfterDeploy.getDeploymentStatusMsg().setStatus(DeploymentStatus.Status.FAILURE);
            } else {
                // SUCCESS is set only when no phase failed and the runner did not record FAILURE
                // in the context.
                contextAfterDeploy.getDeploymentStatusMsg().setStatus(DeploymentStatus.Status.SUCCESS);
            }

            // Device variables and deploy mode are determined again from the post-deploy state, as
            // they first were in getNewDeploymentContext.
            DeploymentHelper.determineDeviceVariablesAndDeployMode(contextAfterDeploy);

            /*
             * Deployment Status Sent to CCM - Starts
             */
            if (!DeploymentHelper.isSuccessDeploymentStatusMsgSentAlready(contextAfterDeploy)) {
                // A success status may already have gone out during the phases; this check stops a
                // second send, and every other outcome is sent here.
                logger.debug("DeploymentStatus not sent already. Sending it now");
                // Set to just OUT of phases
                contextAfterDeploy.getDeploymentStatusMsg().setPhaseStatus(null);
                // Interface names are appended only for a non-null, non-empty list, using the
                // list's bracketed toString form.
                if (null != contextAfterDeploy.getUnmonitoredInterfaceList()
                        && !contextAfterDeploy.getUnmonitoredInterfaceList().isEmpty()) {
                    contextAfterDeploy.getDeploymentStatusMsg().appendLog("Unmoitored interface names : "
                            + contextAfterDeploy.getUnmonitoredInterfaceList().toString() + "\n");
                }
                DeploymentHelper.sendDeploymentStatus(contextAfterDeploy.getDeploymentStatusMsg(), contextAfterDeploy);
            } else {
                logger.debug("DeploymentStatus was sent already. Not sending it again");
            }
            /*
             * Deployment Status Sent to CCM -Ends
             */

            // Now save and send any Node Cert Events received during deployment in
            // progress
            logger.info("handling node cert events , if any, received during deployment in progress");
            // Node cert events that arrived while the deploy ran are saved and sent only after the
            // deployment status has been handled.
            NodeCertEventProcessor.saveAndSendNodeCertEvents(true);

        } catch (Exception e) {
            // Any exception, from parsing through the workflow result, is reported to CCM with the
            // same not-ready text, whatever the actual cause.
            logger.error("Error in Idle phase while doing START DEPLOYMENT due to " + e.getMessage(), e);
            String rejectionLogMessage = "ConfigDispatcher is not ready to Accept Deployments. " +
                    "Still in transition phase to get to Stable INIT phase. Hence Rejecting this Deployment " +
                    "Request. Please retry deployment after some time";
            // Without a parsed message there is no transaction to report against, so nothing is
            // sent.
            if (null != startDeploymentMessage) {
                DeploymentHelper.sendFailureStatusToCCM(rejectionLogMessage, startDeploymentMessage);
                // if deployment context was created and is still in progress,
                // mark it as failed
                if (null != context
                        && context.getDeploymentStatus().equalsIgnoreCase(DeploymentStatus.Status.INPROGRESS.toString())) {
                    // Only a context still INPROGRESS is changed, so a FAILURE or SUCCESS already
                    // recorded by the flow above is not overwritten.
                    context.setDeploymentStatus(DeploymentStatus.Status.FAILURE.toString());
                    DeploymentContextDBHandler.getInstance().saveDeploymentContext(context);
                }
            }
            return;
        } finally {
            EventCorrelator.getInstance().setDeploymentContext(null);
        }
    }

    /**
     * Builds a fresh context from the start message with transaction id, INPROGRESS status, type,
     * policy path and the Lina error and current indexes, then device variables and deploy mode.
     * For manual rollbacks the sequence id is 100 when no record exists for that transaction and
     * type; otherwise it continues from the last one, so a stored sequence of 104 gives 105.
     */
    private DeploymentContext getNewDeploymentContext(StartDeployment startDeploymentMessage)
            throws MessageHandlerException, TimeoutException, InterruptedException {

        DeploymentContext contextAfterDeploy = new DeploymentContext();

        long transactionId = startDeploymentMessage.getTransactionId();
        contextAfterDeploy.setTransactionId(transactionId);
        contextAfterDeploy.setDeploymentStatus(DeploymentStatus.Status.INPROGRESS.toString());
        EnumeratedDeploymentTypes deploymentType = EnumeratedDeploymentTypes.valueOf(startDeploymentMessage.getDeploymentType());
        contextAfterDeploy.setDeploymentType(deploymentType);

        // for manual rollback, continue the sequence id of the last record with the same transaction id, if present.
        if (deploymentType == EnumeratedDeploymentTypes.MANUAL_ROLLBACK) {

            DeploymentContextRecord lastContext = DeploymentContextDBHandler.getInstance().fetchDeploymentContextRecordByTrIdAndDtype(transactionId,
                    deploymentType.toString());
            contextAfterDeploy.setSequenceId(100);

            if (lastContext != null) {
                int seqId = lastContext.getSequenceId();
                logger.debug("last sequence id is:" + seqId);
                contextAfterDeploy.setSequenceId(seqId + 1);
                logger.debug("new sequenceId:" + contextAfterDeploy.getSequenceId());
            }
        }
        contextAfterDeploy.setPolicyDbPath(DeploymentHelper.getDeploymentPath(startDeploymentMessage));
        contextAfterDeploy.setLinaErrorIndex(startDeploymentMessage.getErrorIndex());
        contextAfterDeploy.setLinaCurrentIndex(startDeploymentMessage.getCurrentIndex());
        /*
         * Device Information Required for Deployment Additional Device
         * Information Added to Deployment Context - Starts
         */
        DeploymentHelper.determineDeviceVariablesAndDeployMode(contextAfterDeploy);
        /*
         * Device Information Required for Deployment Additional Device
         * Information Added to Deployment Context - Ends
         */
        return contextAfterDeploy;

    }

    /**
     * Only HA active and cluster master devices act here. The cluster hold is released first, then
     * end-config-sequence goes to the peer. A send failure is logged and swallowed so the
     * deployment result is still reported.
     */
    private void releaseClusterHoldAndSendEndConfigSeq(DeploymentContext deploymentContext) {
        EnumeratedDeploymentModes dMode = deploymentContext.getDeploymentMode();
        if (dMode == EnumeratedDeploymentModes.HA_ACTIVE || dMode == EnumeratedDeploymentModes.CLUSTER_MASTER) {
            DeploymentHelper.releaseClusterHold(deploymentContext);
            EndConfigSequenceCommandHandler endConfigSeqMsgHandler = (EndConfigSequenceCommandHandler) CdMessageTypes.END_CONFIG_SEQUENCE_COMMAND
                    .getCdMessageHandler();
            try {
                endConfigSeqMsgHandler.sendCommandAndGetResponse(deploymentContext, null);
            } catch (Exception e) {
                logger.error("Error while sending end-config-sequence request", e);
            }
        }
    }
}
