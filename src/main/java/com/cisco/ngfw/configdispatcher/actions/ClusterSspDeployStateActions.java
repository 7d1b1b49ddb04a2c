/*
 * Drives the SSP deploy step of a clustered deployment. doIt stores the StartDeployment message
 * and sends the cluster SSP deploy start through the LINA communicator. Replies then become
 * DeploymentStatus objects and queued ResponseTriggers. A SUCCESS reply is sent to CCM and queues
 * the CLUSTER_RELEASE_LINA trigger. Any other reply queues the SSP rollback trigger, and LINA
 * timeout or abort replies queue a clean-state trigger carrying a FAILURE status. doIt must run
 * before the delivery-failure and timeout handlers, because both read the stored message's
 * transaction id and would throw NullPointerException otherwise.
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
import com.cisco.ngfw.messages.DeploymentStatus;
import com.cisco.ngfw.messages.StartDeployment;
import com.github.oxo42.stateless4j.delegates.Action1;

import java.util.concurrent.BlockingDeque;

import org.apache.log4j.Logger;

public class ClusterSspDeployStateActions extends CommunicatorAwareAction implements Action1<StartDeployment>
{
    /**
     * Set in doIt and read later only for its transaction id.
     */
    private StartDeployment startDeploymentMsg;
    private static final Logger logger = Logger.getLogger(ClusterSspDeployStateActions.class);

    public ClusterSspDeployStateActions(LinaCommunicatorInterface linaCommunicator, CcmCommunicatorInterface ccmCommunicator,
                                           AppCommunicatorInterface appCommunicator, BlockingDeque<ResponseTrigger> deque) {
        super(linaCommunicator, ccmCommunicator, appCommunicator, deque);
    }

    @Override
    public void doIt(StartDeployment deploymentMsg){
        try
        {
            logger.info("Inside ClusterSspDeployStateAction doIt method");
            // Stored before the send, so it is kept even when the send throws.
            startDeploymentMsg = deploymentMsg;
            getLinaCommunicator().sendClusterSspDeployStartMessage(startDeploymentMsg);
        }
        catch(Exception ex){
            logger.error("Exception : ",ex);
        }
    }

    public void handleClusterSspDeploySuccessOrFailure(String clusterSspDeployResponse)
    {
        logger.info("Inside handleClusterSspDeploySuccessOrFailure");

        try {
            ClusterSspDeployInfo clusterSspDeployInfo = null;
            DeploymentStatus deploymentStatus = null;
            // A null parse result is tolerated: constructDeploymentStatus returns a FAILURE status
            // and the check below falls into the rollback branch.
            clusterSspDeployInfo = ClusterSspDeployInfo.fromJson(clusterSspDeployResponse);
            deploymentStatus = constructDeploymentStatus(clusterSspDeployInfo);

            logger.debug("SSP Deployment status(Ignore this log, if StandBy is not reachable to Active) on standBy is : "+ deploymentStatus.getStatus());

            ClusterSspDeployInfo.ClusterSspDeployStatus clusterSspDeploystatus = clusterSspDeployInfo == null ? null : clusterSspDeployInfo.getStatus();
            // Only SUCCESS reaches CCM. FAILED, null or any other status queues the rollback
            // trigger, and that status is not sent to CCM here.
            if (null != clusterSspDeploystatus && clusterSspDeploystatus == ClusterSspDeployInfo.ClusterSspDeployStatus.SUCCESS)
            {
                 getCcmCommunicator().sendDeploymentStatus(deploymentStatus);
                insertResponseTriggerIntoQ(getTriggerForGoingToClusterReleaseLinaState(deploymentStatus));
            }
            else
            {
                insertResponseTriggerIntoQ(new ResponseTrigger(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.SSP_ROLLBACK_TRIGGER), DeploymentStatus.class, deploymentStatus));
            }
        }
        catch(Exception ex){
            logger.error("Exception : "+ex);
        }
    }

    public void handleClusterMsgDeliveryFailureForSspDeployRequest(StringPair sp){
        logger.debug("When SspDeploy Request sent, But StandBy is not reachable");
        String nodeCount = sp.getFirst();
        String msgId  = sp.getSecond();
        removeRequestFromMsgMapOnClusterMsgDeliveryFailure(nodeCount,msgId);
        // parseInt here is outside any try block, so a non-numeric count propagates to the caller.
        ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars().setNodeCountFromMessageDeliveryFailure(Integer.parseInt(nodeCount));
        logger.debug("As the StandBy or Peer node is not reachable, Sending Success deployment status from Active/Master node for the transactionid : "+startDeploymentMsg.getTransactionId());
        // An unreachable peer counts as success. A SUCCESS info for the stored transaction id is
        // serialized and fed through the normal handler, so CCM gets SUCCESS and the release
        // trigger is queued.
        ClusterSspDeployInfo clusterSspDeployInfo = new ClusterSspDeployInfo(startDeploymentMsg.getTransactionId(), ClusterSspDeployInfo.ClusterSspDeployStatus.SUCCESS);
        handleClusterSspDeploySuccessOrFailure(clusterSspDeployInfo.toJson());
    }

    public void handleHoldTimeoutHoldAbortAndAppSyncTimeoutResponseFromLina(String errorResponseMessage) {
        // The status is always FAILURE with the stored transaction id. errorResponseMessage does
        // not affect it.
        DeploymentStatus deploymentStatus = new DeploymentStatus();
        deploymentStatus.setLog("Recieved Ssp deploy Status is null");
        deploymentStatus.setTimestamp(System.currentTimeMillis());
        deploymentStatus.setStatus(DeploymentStatus.Status.FAILURE);
        deploymentStatus.setTransactionId(startDeploymentMsg.getTransactionId());
        insertResponseTriggerIntoQ(new ResponseTrigger(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.GOTO_CLEAN_STATE), DeploymentStatus.class, deploymentStatus));
    }

    public ResponseTrigger getTriggerForGoingToClusterReleaseLinaState(DeploymentStatus deploymentStatus) {
        return new ResponseTrigger(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.CLUSTER_RELEASE_LINA_TRIGGER), DeploymentStatus.class, deploymentStatus);
    }
    /**
     * Maps the reply to a status. Null gives FAILURE with no transaction id. FAILED gives FAILURE
     * with a log line, and SUCCESS gives SUCCESS. Any other value sets no status. Error code and
     * reason are copied only when non-empty.
     */
    private DeploymentStatus constructDeploymentStatus(ClusterSspDeployInfo clusterSspDeployInfo)
    {
        logger.info("Constructing DeploymentStatus message to send it to CCM");
        DeploymentStatus deploymentStatus = new DeploymentStatus();
        if(clusterSspDeployInfo == null){
            deploymentStatus.setLog("Recieved Ssp deploy Status is null");
            deploymentStatus.setTimestamp(System.currentTimeMillis());
            deploymentStatus.setStatus(DeploymentStatus.Status.FAILURE);
            return  deploymentStatus;
        }

        String errorCode = clusterSspDeployInfo.getErrorCode();
        String errorReason = clusterSspDeployInfo.getErrorReason();
        ClusterSspDeployInfo.ClusterSspDeployStatus clusterSspDeploystatus = clusterSspDeployInfo.getStatus();

        if (null != errorCode && !errorCode.isEmpty())
        {
            deploymentStatus.setErrorCode(errorCode);
        }
        if (null != errorReason && !errorReason.isEmpty())
        {
            deploymentStatus.setErrorString(errorReason);
        }

        if (null != clusterSspDeploystatus && clusterSspDeploystatus == ClusterSspDeployInfo.ClusterSspDeployStatus.FAILED)
        {
            deploymentStatus.setLog("Ssp deployment Failed on StandBy");
            deploymentStatus.setStatus(DeploymentStatus.Status.FAILURE);
        }
        else if(null != clusterSspDeploystatus && clusterSspDeploystatus == ClusterSspDeployInfo.ClusterSspDeployStatus.SUCCESS){
            deploymentStatus.setStatus(DeploymentStatus.Status.SUCCESS);
        }

        // Timestamp and transaction id are set for every non-null input, whatever its status.
        deploymentStatus.setTimestamp(System.currentTimeMillis());
        deploymentStatus.setTransactionId(clusterSspDeployInfo.getTransactionId());
        return deploymentStatus;
    }
}
