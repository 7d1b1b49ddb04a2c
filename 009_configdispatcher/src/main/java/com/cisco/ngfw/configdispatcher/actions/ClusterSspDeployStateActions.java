/*
 * These actions run on the master or active node. They send the SSP deploy start message to the
 * peer, then map the peer's JSON reply to a DeploymentStatus. On explicit success the status goes
 * to CCM and the release-LINA trigger is queued; otherwise the SSP rollback trigger is queued. If
 * the peer is unreachable, a success reply is made up for the same transaction and sent through
 * the same path. LINA hold, abort and sync timeouts go to clean state with a failure status. The
 * start message saved by doIt supplies the transaction id for those last two paths.
 */
package com.cisco.ngfw.configdispatcher.actions;

import com.cisco.ngfw.configdispatcher.enums.EnumeratedTrigger;
import com.cisco.ngfw.configdispatcher.interfaces.AppCommunicatorInterface;
import com.cisco.ngfw.configdispatcher.interfaces.CcmCommunicatorInterface;
import com.cisco.ngfw.configdispatcher.interfaces.LinaCommunicatorInterface;
import com.cisco.ngfw.configdispatcher.states.ClusteringDeploymentGlobalVars;
import com.cisco.ngfw.configdispatcher.triggers.FsmTriggerSingletonFactory;
import com.cisco.ngfw.configdispatcher.triggers.ResponseTrigger;
import com.cisco.ngfw.configdispatcher.triggers.StringPair;
import com.cisco.ngfw.messages.ClusterSspDeployInfo;
import com.cisco.ngfw.messages.ClusterSspDeployInfo.ClusterSspDeployStatus;
import com.cisco.ngfw.messages.DeploymentStatus;
import com.cisco.ngfw.messages.DeploymentStatus.Status;
import com.cisco.ngfw.messages.StartDeployment;
import com.github.oxo42.stateless4j.delegates.Action1;

import java.util.concurrent.BlockingDeque;

import org.apache.log4j.Logger;

/**
 * Class defining actions for Cluster SspDeploy State
 *
 */
public class ClusterSspDeployStateActions extends CommunicatorAwareAction implements
        Action1<StartDeployment> {

    /**
     * Set only in doIt. The delivery-failure and timeout handlers dereference it, so doIt must
     * have run first.
     */
    private StartDeployment startDeploymentMsg;

    private static final Logger logger = Logger
            .getLogger(ClusterSspDeployStateActions.class);

    public ClusterSspDeployStateActions(
            LinaCommunicatorInterface linaCommunicator,
            CcmCommunicatorInterface ccmCommunicator,
            AppCommunicatorInterface appCommunicator,
            BlockingDeque<ResponseTrigger> deque) {
        super(linaCommunicator, ccmCommunicator, appCommunicator, deque);
    }

    @Override
    public void doIt(StartDeployment deploymentMsg) {
        // An exception from the send is only logged: no trigger is queued, and the FSM waits for a
        // later event.
        try {
            logger.info("Inside ClusterSspDeployStateAction doIt method");
            startDeploymentMsg = deploymentMsg;
            //Send SSP deploy message to slave
            getLinaCommunicator().sendClusterSspDeployStartMessage(startDeploymentMsg);

        } catch (Exception ex) {
            logger.error("Exception : ", ex);
        }
    }

    public void handleClusterSspDeploySuccessOrFailure(String clusterSspDeployResponse) {
        logger.info("Inside handleClusterSspDeploySuccessOrFailure");
        try {
            ClusterSspDeployInfo clusterSspDeployInfo = null;
            DeploymentStatus deploymentStatus = null;
            clusterSspDeployInfo = ClusterSspDeployInfo.fromJson(clusterSspDeployResponse);
            // constructDeploymentStatus is given the parsed object; if fromJson returned null, the
            // status is taken as null and SSP rollback is queued.
            deploymentStatus = constructDeploymentStatus(clusterSspDeployInfo);
            logger.debug("SSP Deployment status(Ignore this log, if StandBy is not reachable to Active) on standBy is : "
                    + deploymentStatus.getStatus());
            // This read is null-safe because constructDeploymentStatus also accepts a null info
            // object.
            ClusterSspDeployStatus clusterSspDeploystatus = clusterSspDeployInfo == null ? null : clusterSspDeployInfo.getStatus();
            // Only an explicit SUCCESS moves forward. FAILED, a missing status or unparsable JSON
            // all lead to SSP rollback.
            if (null != clusterSspDeploystatus
                    && clusterSspDeploystatus == ClusterSspDeployStatus.SUCCESS) {
                // CCM is told directly only on success; on the rollback path the status travels in
                // the trigger instead.
                getCcmCommunicator().sendDeploymentStatus(deploymentStatus);
                insertResponseTriggerIntoQ(
                        getTriggerForGoingToClusterReleaseLinaState(deploymentStatus));
            } else {
                insertResponseTriggerIntoQ(new ResponseTrigger(FsmTriggerSingletonFactory
                        .getTrigger(EnumeratedTrigger.SSP_ROLLBACK_TRIGGER), DeploymentStatus.class,
                        deploymentStatus));
            }
        } catch (Exception ex) {
            // Exceptions are swallowed here, so a failure inside this method queues no trigger at
            // all.
            logger.error("Exception : " + ex);
        }
    }

    /**
     * The pair holds a node count first and a message id second. The count is parsed with
     * parseInt, which throws on non-numeric text, and stored globally.
     */
    public void handleClusterMsgDeliveryFailureForSspDeployRequest(StringPair sp) {
        logger.debug("When SspDeploy Request sent, But StandBy is not reachable");
        String nodeCount = sp.getFirst();
        String msgId = sp.getSecond();
        removeRequestFromMsgMapOnClusterMsgDeliveryFailure(nodeCount, msgId);
        ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars()
                       .setNodeCountFromMessageDeliveryFailure(Integer.parseInt(nodeCount));
        logger.debug("As the StandBy or Peer node is not reachable, Sending Success deployment status from Active/Master node for the transactionid : "
                           + startDeploymentMsg.getTransactionId());
        // The made-up reply has SUCCESS and no error fields. It therefore becomes Status.SUCCESS
        // with this transaction id, and deployment goes on to release LINA as if the peer had
        // succeeded.
        ClusterSspDeployInfo clusterSspDeployInfo = new ClusterSspDeployInfo(
                            startDeploymentMsg.getTransactionId(), ClusterSspDeployStatus.SUCCESS);
        handleClusterSspDeploySuccessOrFailure(clusterSspDeployInfo.toJson());
    }

    /**
     * The error text passed in is not used. The status is always FAILURE with a fixed log, tied to
     * the stored transaction id.
     */
    public void handleHoldTimeoutHoldAbortAndAppSyncTimeoutResponseFromLina(
            String errorResponseMessage) {
        DeploymentStatus deploymentStatus = new DeploymentStatus();
        deploymentStatus.setLog("Received Ssp deploy Status is null");
        deploymentStatus.setTimestamp(System.currentTimeMillis());
        deploymentStatus.setStatus(Status.FAILURE);
        deploymentStatus.setTransactionId(startDeploymentMsg.getTransactionId());

        insertResponseTriggerIntoQ(new ResponseTrigger(FsmTriggerSingletonFactory
                .getTrigger(EnumeratedTrigger.GOTO_CLEAN_STATE), DeploymentStatus.class,
                deploymentStatus));
    }

    /**
     * This is public and is also used by the success branch above; the status is carried as the
     * trigger payload.
     */
    public ResponseTrigger getTriggerForGoingToClusterReleaseLinaState(
            DeploymentStatus deploymentStatus) {
        return new ResponseTrigger(
                FsmTriggerSingletonFactory
                        .getTrigger(EnumeratedTrigger.CLUSTER_RELEASE_LINA_TRIGGER),
                DeploymentStatus.class, deploymentStatus);
    }

    /**
     * A null input gives FAILURE with no transaction id. The error code and reason are copied only
     * when non-empty. FAILED maps to FAILURE with a log line and SUCCESS maps to SUCCESS. Any
     * other status leaves the status unset. For example, status SUCCESS with errorCode "" gives
     * Status.SUCCESS and no error code.
     */
    private DeploymentStatus constructDeploymentStatus(ClusterSspDeployInfo clusterSspDeployInfo) {
        logger.info("Constructing DeploymentStatus message to send it to CCM");
        DeploymentStatus deploymentStatus = new DeploymentStatus();
        if (clusterSspDeployInfo == null) {
            deploymentStatus.setLog("Received Ssp deploy Status is null");
            deploymentStatus.setTimestamp(System.currentTimeMillis());
            deploymentStatus.setStatus(Status.FAILURE);
            return deploymentStatus;
        }
        String errorCode = clusterSspDeployInfo.getErrorCode();
        String errorReason = clusterSspDeployInfo.getErrorReason();
        ClusterSspDeployStatus clusterSspDeploystatus = clusterSspDeployInfo.getStatus();
        if (null != errorCode && !errorCode.isEmpty()) {
            deploymentStatus.setErrorCode(errorCode);
        }
        if (null != errorReason && !errorReason.isEmpty()) {
            deploymentStatus.setErrorString(errorReason);
        }
        if (null != clusterSspDeploystatus
                && clusterSspDeploystatus == ClusterSspDeployStatus.FAILED) {
            deploymentStatus.setLog("Ssp deployment Failed on StandBy");
            deploymentStatus.setStatus(Status.FAILURE);
        } else if (null != clusterSspDeploystatus
                && clusterSspDeploystatus == ClusterSspDeployStatus.SUCCESS) {
            deploymentStatus.setStatus(Status.SUCCESS);
        }
        deploymentStatus.setTimestamp(System.currentTimeMillis());
        deploymentStatus.setTransactionId(clusterSspDeployInfo.getTransactionId());
        return deploymentStatus;
    }
}
