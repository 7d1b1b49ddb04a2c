/*
 * Runs deployments on a standby or slave node when its active or master peer sends clustering
 * requests. Each request is unmarshalled, its deployment type resolved, a deployment context built
 * and saved, and the type's workflow run on the shared executor while this thread waits; a failed
 * run not caused by a LINA event failure is rolled back through standby rollback phases. The type
 * and peer software version from one message are remembered in the single instance, so a later
 * Cluster-App-Conf-Apply-Request without a type reuses them. An exception after the context exists
 * sends a failure response to the peer, and the event correlator's context is cleared on every
 * exit.
 */
package com.cisco.ngfw.cd.messagehandlers;

import com.cisco.ngfw.cd.api.IdleMessageHandler;
import com.cisco.ngfw.cd.api.Phase;
import com.cisco.ngfw.cd.events.EventCorrelator;
import com.cisco.ngfw.cd.messages.CdMessageTypes;
import com.cisco.ngfw.cd.utility.DeploymentContext;
import com.cisco.ngfw.cd.utility.DeploymentHelper;
import com.cisco.ngfw.cd.workflow.DeploymentTaskRunner;
import com.cisco.ngfw.cd.workflow.RegistryUtil;
import com.cisco.ngfw.cd.workflow.RollbackTaskRunner;
import com.cisco.ngfw.configdispatcher.enums.Constants;
import com.cisco.ngfw.configdispatcher.enums.EnumeratedDeploymentModes;
import com.cisco.ngfw.configdispatcher.enums.EnumeratedDeploymentTypes;
import com.cisco.ngfw.configdispatcher.utils.StringUtils;
import com.cisco.ngfw.messages.ClusteringMessage;
import com.cisco.ngfw.messages.DeploymentStatus;
import com.cisco.ngfw.messages.JibxXMLUtility;
import com.cisco.ngfw.messages.MessageType;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.apache.log4j.Logger;

public class StandbyDeployFlowHandler extends IdleMessageHandler {

    private static Logger logger = Logger.getLogger(StandbyDeployFlowHandler.class);
    /**
     * Lazily created single instance; because of this, the two fields below persist from one
     * message to the next.
     */
    private static StandbyDeployFlowHandler instance = null;

    /**
     * Set by any message carrying a deployment type, Start-Config-Sequence included, and cleared
     * by resetInputMessageClassVars.
     */
    private String receivedDeploymentType = null;
    private String receivedPeerSoftwareVersion = null;

    private StandbyDeployFlowHandler() {}

    public static StandbyDeployFlowHandler getInstance() {
        if (instance == null) {
            instance = new StandbyDeployFlowHandler();
        }
        return instance;
    }

    @Override
    public void handleMessage(MessageType inputMessage) {

        ClusteringMessage clusteringRequest = null;
        DeploymentContext context = null;
        try {
            // The content is wrapped with the clustering tag so it can be unmarshalled as a
            // ClusteringMessage.
            inputMessage.setContent(StringUtils.addClusteringTag(inputMessage.getContent()));
            clusteringRequest = (ClusteringMessage) JibxXMLUtility.unmarshallMessage(inputMessage.getContent(), ClusteringMessage.class);
            String deploymentType = clusteringRequest.getDeploymentTypeFromUM();
            String peerSoftwareVersion = clusteringRequest.getDeviceSoftwareVersion();
            EnumeratedDeploymentTypes dType;
            // An apply request without a type relies on values remembered from an earlier message;
            // if either is missing, the peer is answered with success for an app-sync deployment
            // and nothing is deployed.
            if ("Cluster-App-Conf-Apply-Request".equals(inputMessage.getName()) && (null == deploymentType)) {
                if ((null == this.receivedDeploymentType) || (null == receivedPeerSoftwareVersion)) {
                    logger.info("Assuming peer is a 6.3.0 or lower version device and its for APP_SYNC_PROCESS deployment type.... Sending Cluster-App-Conf-Apply-Response to peer with status=success");
                    DeploymentHelper.sendClusterAppConfApplyResponse(getStandbyDeploymentContext(inputMessage, clusteringRequest, EnumeratedDeploymentTypes.APP_SYNC_PROCESS), 1, null, false);
                    resetInputMessageClassVars();
                    return;
                } else {
                    dType = EnumeratedDeploymentTypes.valueOf(this.receivedDeploymentType);
                }
            } else {
                // Enum valueOf throws for an unknown or null name, landing in the catch block
                // while context is still null, so no failure response is sent.
                dType = EnumeratedDeploymentTypes.valueOf(deploymentType);
                this.receivedDeploymentType = deploymentType;
                this.receivedPeerSoftwareVersion = peerSoftwareVersion;
            }
            // Start-Config-Sequence only records its type and version for the apply request that
            // follows.
            if ("Start-Config-Sequence".equals(inputMessage.getName())) {
                return;
            }
            // Used only for the log line; the context takes the id straight from the request.
            Long tmpTid = 0L;
            if (clusteringRequest.getTransactionId() != null) {
                tmpTid = clusteringRequest.getTransactionId();
            }
            logger.info(String.format("Got the deployType: %s on standby, Starting the DeploymentExecutor Thread to start Standby Deployment with Transaction Id: %s", dType.toString(), tmpTid));
            logger.info(" Starting the Deployment Task");

            // For app sync this may start app sync itself when no in-progress record exists; a
            // null result stops processing without any response to the peer.
            context = getStandbyDeploymentContext(inputMessage, clusteringRequest, dType);
            if (context == null) {
                logger.error("Failed to get DeploymentContext. Not invoking any workflow");
                return;
            }

            logger.info(" Standby Starting the Deployment Task for deployment=" + dType);
            DeploymentHelper.determineDeviceVariablesAndDeployMode(context);

            // Get the session Id from the ClusteringMessage and put it in the Deployment context for propagation
            Long sessionId = clusteringRequest.getSessionId();
            if (sessionId != null) {
                // Stored so that later messages built from this context, such as the
                // start-config-sequence request, carry the same session.
                context.put("SESSION_ID", sessionId);
            }
            // Saved before the backup, version check and workflow, so the in-progress record
            // exists even if those steps return early or fail.
            DeploymentHelper.saveDeploymentContext(context);

            // If its is APP_SYNC_PROCESS on Slave, then cancel the node auto rejoin job if present in DB.
            if (context.getDeploymentMode() == EnumeratedDeploymentModes.CLUSTER_SLAVE && dType == EnumeratedDeploymentTypes.APP_SYNC_PROCESS) {
                DeploymentHelper.checkAndCancelNodeAutoRejoinJob(inputMessage);
            }
            DeploymentHelper.conditionalConfigBackup(context, dType, null);

            //check for device version mismatch
            if (isDeviceVersionMismatch(context, inputMessage, clusteringRequest)) {
                // Cleared after a mismatch so the remembered values do not carry into the next
                // request.
                resetInputMessageClassVars();
                return;
            }

            // Exposes the context to the event correlator while the workflow runs; the finally
            // block clears it again.
            EventCorrelator.getInstance().setDeploymentContext(context);
            String workFLowName = DeploymentHelper.frameWorkflowName(context);
            List<Phase> normalDeployPhases = RegistryUtil.getInstance().getWorkflowHelper().getPhases(workFLowName);

            DeploymentTaskRunner deploy = new DeploymentTaskRunner(workFLowName, normalDeployPhases, context);
            Future<DeploymentContext> taskFutureObj = RegistryUtil.getInstance().getCDExecutor().submit(deploy);
            // get() blocks this handler until the workflow ends, so each message runs its
            // deployment to completion before returning.
            DeploymentContext contextAfterDeploy = taskFutureObj.get();
            logger.debug("Value of isLinaEventFailure : " + contextAfterDeploy.isLinaEventFailure());
            // Rollback is skipped when the failure was flagged as coming from a LINA event.
            if (hasDeploymentFailed(contextAfterDeploy) && (!contextAfterDeploy.isLinaEventFailure())) {
                initiateRollback(contextAfterDeploy);
            }
            // Recomputes device variables and mode on the returned context after the workflow and
            // any rollback.
            DeploymentHelper.determineDeviceVariablesAndDeployMode(contextAfterDeploy);
        } catch (Exception e) {
            logger.error("Error in Idle phase while doing START DEPLOYMENT ", e);
            if (null != context) {
                // The failure details are put in the context before the generic response handler
                // builds the reply from it.
                context.put("APP_FAILURE_DETAILS", Integer.valueOf(2));
                Map<String, Object> clusterAppConfApplyRespAckMap = null;
                ClusterAppConfGenericRespHandler appConfApplyRespMsgHandler = (ClusterAppConfGenericRespHandler) CdMessageTypes.CLUSTER_GENERIC_RESPONSE.getCdMessageHandler();
                try {
                    clusterAppConfApplyRespAckMap = appConfApplyRespMsgHandler.sendCommandAndGetResponse(context, Constants.DEFAULT_CMD_TIMEOUT);
                } catch (Exception exp) {
                    logger.error("Error while sending Cluster-App-Conf-Apply-Response ", exp);
                }
                // Success needs a map with no error entry and a delivery confirmation status of 1;
                // both outcomes return, differing only in the log entry.
                if ((clusterAppConfApplyRespAckMap != null) && (clusterAppConfApplyRespAckMap.get("error") == null) && (((Integer) clusterAppConfApplyRespAckMap.get("ClusterMsgDeliveryConfirmationStatus")).intValue() == 1)) {
                    return;
                } else {
                    logger.error("Failed to send Cluster-App-Conf-Apply-Response");
                    return;
                }
            }
        } finally {
            // Runs on every exit, including early returns, so no stale context is left for the
            // next event.
            EventCorrelator.getInstance().setDeploymentContext(null);
        }
    }

    /**
     * Only app-sync apply requests are checked; returning true after answering the peer with
     * success tells the caller to skip deployment.
     */
    private boolean isDeviceVersionMismatch(DeploymentContext context, MessageType inputMessage, ClusteringMessage clusteringRequest) {
        if (inputMessage.getName().equalsIgnoreCase("Cluster-App-Conf-Apply-Request") && EnumeratedDeploymentTypes.APP_SYNC_PROCESS == context.getDeploymentType()) {
            //detect a peer running a version older than 6.5.0
            String peerSoftwareVersion = (null != clusteringRequest.getDeviceSoftwareVersion()) ? clusteringRequest.getDeviceSoftwareVersion() : this.receivedPeerSoftwareVersion;
            // Both versions are normalised with the same separator and width and compared as
            // strings; a positive result means the fixed version sorts above the peer's, so the
            // peer is older.
            String normalisedV1 = StringUtils.normalisedVersion("6.5.0", ".", 4);
            String normalisedV2 = StringUtils.normalisedVersion(peerSoftwareVersion.trim(), ".", 4);
            if (normalisedV1.compareTo(normalisedV2) > 0) {
                logger.info("While processing Cluster-App-Conf-Apply-Request, detected version mismatch with peer running on " + peerSoftwareVersion);
                logger.info("Sending Cluster-App-Conf-Apply-Response to peer with status=success");
                DeploymentHelper.sendClusterAppConfApplyResponse(context, 1, null, false);
                return true;
            }
        }
        return false;
    }

    /**
     * Builds the context for the given type: app sync reuses the latest in-progress record or
     * starts app sync for the sender node, other types start empty; null is returned only when no
     * app-sync context can be obtained.
     */
    private DeploymentContext getStandbyDeploymentContext(MessageType inputMessage, ClusteringMessage clusteringRequest, EnumeratedDeploymentTypes dType) {
        DeploymentContext context;
        if (dType == EnumeratedDeploymentTypes.APP_SYNC_PROCESS) {
            // Do not use any other deployment type, need to retrieve 'only' the latest
            // record for app-sync and not any other type of deployment.
            context = DeploymentHelper.fetchLatestDeploymentContext(true);
            // A record that exists but is not INPROGRESS, for example one already at FAILURE, is
            // not reused.
            if (context == null || !context.getDeploymentStatus().equalsIgnoreCase(DeploymentStatus.Status.INPROGRESS.toString())) {
                // It might be possible that AppSync-Event is not received yet.
                logger.debug("Failed to get latest inprogress record from NodeJoin-tbl. AppSync-event is not received yet.");
                context = initiateAppSync(inputMessage.getFrom().getNodeId());
            }
        } else {
            // get new context
            context = new DeploymentContext();
        }

        if (context == null) {
            logger.error("Failed to get DeploymentContext on Standby");
            return null;
        }

        // Populate the context from the clustering request
        Long tid = clusteringRequest.getTransactionId();
        if (tid != null) {
            context.setTransactionId(clusteringRequest.getTransactionId());
        }

        // Whatever state a reused record had, it is reset to in progress with the resolved type.
        context.setDeploymentStatus(DeploymentStatus.Status.INPROGRESS.toString());
        context.setDeploymentType(dType);
        context.put("DC_INTER_NODE_MSG_ID", Integer.valueOf(clusteringRequest.getInterNodeMsgId()));
        // The sender of the request is recorded as the master node.
        context.put("DC_MASTER_NODE_ID", inputMessage.getFrom().getNodeId());
        // Falls back to the remembered version when this message carries none.
        context.put("DC_MASTER_DEVICE_VERSION", (null != clusteringRequest.getDeviceSoftwareVersion() ? clusteringRequest.getDeviceSoftwareVersion() : this.receivedPeerSoftwareVersion));
        if (clusteringRequest.getCclTapNLPIP() != null) {
            context.put("DC_MASTER_CCL_IP", clusteringRequest.getCclTapNLPIP());
        }
        return context;
    }

    /**
     * Called on the paths that answer the peer without deploying.
     */
    private void resetInputMessageClassVars() {
        this.receivedDeploymentType = null;
        this.receivedPeerSoftwareVersion = null;
    }

    /**
     * Runs the rollback phases of each workflow in the map one after another; a
     * ROLLBACK_DEPLOYMENT replaces the inherited phases with the DEFAULT_STANDBY_ROLLBACK set, and
     * an empty or null map runs nothing.
     */
    @Override
    protected void initiateRollback(DeploymentContext contextAfterDeploy) throws ExecutionException, InterruptedException {
        //for rollback deployments the standby-specific rollback workflow is used

        Map<String, List<Phase>> workflowRollbackMap = getRollbackPhases(contextAfterDeploy);
        if (contextAfterDeploy.getDeploymentType() == EnumeratedDeploymentTypes.ROLLBACK_DEPLOYMENT) {
            workflowRollbackMap = DeploymentHelper.getRollbackPhases(contextAfterDeploy, "DEFAULT_STANDBY_ROLLBACK");
        }
        if ((workflowRollbackMap != null) && (!workflowRollbackMap.isEmpty())) {
            for (Map.Entry<String, List<Phase>> rollbackPhaseEntry : workflowRollbackMap.entrySet()) {
                List<Phase> phaseList = rollbackPhaseEntry.getValue();
                String workFlowName = rollbackPhaseEntry.getKey();
                RollbackTaskRunner rollbackTaskRunner = new RollbackTaskRunner(workFlowName, phaseList, contextAfterDeploy);
                Future<DeploymentContext> taskFutureObj = RegistryUtil.getInstance().getCDExecutor().submit(rollbackTaskRunner);
                // Waiting here means each workflow's rollback finishes before the next starts and
                // before the caller continues.
                taskFutureObj.get();
            }
        }
    }
}
