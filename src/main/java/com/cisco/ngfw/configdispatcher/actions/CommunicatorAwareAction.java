/*
 * Base for state actions that need the Lina, CCM and App communicators together with the trigger
 * queue inherited from TriggerQAwareAction. It tracks one cluster request id: a delivery
 * confirmation with a parsable node count sets it, and it is cleared either by
 * removeRequestFromMsgMap, which also drops the Lina map entry, or by a delivery failure. The
 * cluster hold helpers turn an error message into a DeploymentStatus and then either report an
 * abort and move to the clean state, or queue a deployment end notification on timeout.
 */
package com.cisco.ngfw.configdispatcher.actions;

import com.cisco.ngfw.configdispatcher.enums.ClusterDeploymentTimeoutErrorMessageEnum;
import com.cisco.ngfw.configdispatcher.enums.EnumeratedTrigger;
import com.cisco.ngfw.configdispatcher.enums.HaNodeState;
import com.cisco.ngfw.configdispatcher.interfaces.AppCommunicatorInterface;
import com.cisco.ngfw.configdispatcher.interfaces.CcmCommunicatorInterface;
import com.cisco.ngfw.configdispatcher.interfaces.LinaCommunicatorInterface;
import com.cisco.ngfw.configdispatcher.states.ClusteringDeploymentGlobalVars;
import com.cisco.ngfw.configdispatcher.triggers.FsmTriggerSingletonFactory;
import com.cisco.ngfw.configdispatcher.triggers.HashMapStringWrapper;
import com.cisco.ngfw.configdispatcher.triggers.ResponseTrigger;
import com.cisco.ngfw.configdispatcher.utils.HelperUtils;
import com.cisco.ngfw.configdispatcher.utils.StringUtils;
import com.cisco.ngfw.messages.ClusteringMessage;
import com.cisco.ngfw.messages.DeploymentStatus;
import com.cisco.ngfw.messages.StartDeployment;

import java.util.HashMap;
import java.util.concurrent.BlockingDeque;

import org.apache.log4j.Logger;

/**
 * Subclasses reach the communicators through the getters, and the setters allow any of them to be
 * replaced after construction.
 */
public abstract class CommunicatorAwareAction extends TriggerQAwareAction
{
    private static Logger logger = Logger.getLogger(CommunicatorAwareAction.class);

    private LinaCommunicatorInterface linaCommunicator;
    private CcmCommunicatorInterface ccmCommunicator;
    private AppCommunicatorInterface appCommunicator;

    /**
     * Id of the cluster message whose responses are being awaited; null when none is pending.
     */
    private String requestId = null;

    public CommunicatorAwareAction(LinaCommunicatorInterface linaCommunicator, CcmCommunicatorInterface ccmCommunicator,
            AppCommunicatorInterface appCommunicator, BlockingDeque<ResponseTrigger> deque)
    {
        super(deque);
        this.linaCommunicator = linaCommunicator;
        this.ccmCommunicator = ccmCommunicator;
        this.appCommunicator = appCommunicator;
    }

    public AppCommunicatorInterface getAppCommunicator()
    {
        return appCommunicator;
    }

    public void setAppCommunicator(AppCommunicatorInterface appCommunicator)
    {
        this.appCommunicator = appCommunicator;
    }

    public LinaCommunicatorInterface getLinaCommunicator()
    {
        return linaCommunicator;
    }

    public void setLinaCommunicator(LinaCommunicatorInterface linaCommunicator)
    {
        this.linaCommunicator = linaCommunicator;
    }

    public CcmCommunicatorInterface getCcmCommunicator()
    {
        return ccmCommunicator;
    }

    public void setCcmCommunicator(CcmCommunicatorInterface ccmCommunicator)
    {
        this.ccmCommunicator = ccmCommunicator;
    }

    /**
     * The failed node's state goes to CCM with a fixed app sync failure reason. Only after that is
     * the caller-chosen trigger queued at the tail.
     */
    public void sendHaNodeStatusToLinaAndCcmOnSyncFailure(HaNodeState nodeState, ResponseTrigger nextStateTrigger, int failedNodeId)
    {

        // Send node clustering status of the failed node to CCM
        logger.debug("Config Dispatcher creating nodeStatus for FMC/UM: " + nodeState.name());
        ClusteringMessage clusteringMessage = new ClusteringMessage();
        clusteringMessage.setState(nodeState.getStatusValue());
        clusteringMessage.setNodeId(failedNodeId);
        clusteringMessage.setEventReason("AppSync Failed: Sensor configuration apply failed");
        ccmCommunicator.sendNodeStateEventMessage(clusteringMessage, true);

        insertResponseTriggerIntoQ(nextStateTrigger);

    }

    /*
     * This function is used to remove the entry of the current request ID from the MSG MAP and then sets the request ID to null
     */
    public void removeRequestFromMsgMap()
    {
        // The null check makes repeated calls harmless: after the first, requestId is null and
        // Lina is not contacted again.
        if (requestId != null)
        {
            getLinaCommunicator().removeEntry(requestId);
            requestId = null;
        }
    }

    /*
     * This function is used to handle cluster message delivery confirmation events. If number of nodes is not -1, it sets the expected
     * response count and keeps the message ID as request ID
     */
    public void setRequestIdFromMsgDeliveryConfirmation(String numOfNodes, String msgId)
    {
        // A result of -1 skips every step and leaves requestId unchanged. For a value of "3", Lina
        // expects three responses for msgId, its delivery confirmation request is removed, and
        // msgId becomes the request id.
        int numNodesAsInt = StringUtils.parseAsInt(numOfNodes);

        if (numNodesAsInt != -1)
        {
            getLinaCommunicator().setExpectedResponseCountFromMsgDelivery(msgId, numNodesAsInt);
            getLinaCommunicator().removeRequestForMsgDeliveryConfirmation(msgId);
            requestId = msgId;
        }
    }

    /*
     * This function is used to handle cluster message delivery failure events and updates the msg Map accordingly
     * 
     */
    public void removeRequestFromMsgMapOnClusterMsgDeliveryFailure(String numOfNodes, String msgId)
    {
        // Under the same -1 rule, the Lina message map is updated for the failure and requestId is
        // cleared, without the removeEntry call that removeRequestFromMsgMap makes.
        int numNodesAsInt = StringUtils.parseAsInt(numOfNodes);

        if (numNodesAsInt != -1)
        {
            getLinaCommunicator().updateMsgMapOnMsgDeliveryFailure(msgId);
            requestId = null;
        }
    }

    public String getRequestId()
    {
        return requestId;
    }

    public void setRequestId(String requestId)
    {
        this.requestId = requestId;
    }

    /**
     * Handles cluster app timeouts and Aborts
     * 
     */
    public void handleClusterHoldAbortAndTimeouts(String errorMessage, StartDeployment startDeployment)
    {
        // The status is built before the branch so both handlers share it. The message must equal
        // an enum text exactly; any other text is only logged, and no trigger is queued.
        DeploymentStatus status = HelperUtils.getClusterHoldFailureDeploymentStatus(startDeployment, errorMessage);

        if (ClusterDeploymentTimeoutErrorMessageEnum.CLUSTER_HOLD_REQUEST_ABORT.getErrorMessage().equals(errorMessage))
        {
            handleClusterHoldAbort(status);
        }
        else if (ClusterDeploymentTimeoutErrorMessageEnum.CLUSTER_HOLD_REQUEST_TIMEOUT.getErrorMessage().equals(errorMessage)){
            handleClusterHoldTimeout(status);
        }
        else
        {
            logger.error("App sync timed out. Timeout message : " + errorMessage);
        }
    }

    /**
     * Handles cluster hold abort.
     * 
     */
    public void handleClusterHoldAbort(DeploymentStatus status)
    {
        // Report the failed deployment status
        getCcmCommunicator().sendDeploymentStatus(status);
        // Move the FSM to the clean state
        insertResponseTriggerIntoQ(
                new ResponseTrigger(FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.GOTO_CLEAN_STATE), DeploymentStatus.class, status));
        // The global abort/timeout flag is reset after the clean-state trigger is queued.
        ClusteringDeploymentGlobalVars.getClusteringDeploymentGlobalVars().setClusterTimeoutorAbortReceived(false);
    }

    public void handleClusterHoldTimeout(DeploymentStatus status)
    {
        // Called when the cluster hold request has timed out
        HashMap<String, String> hashMap = new HashMap<String, String>();
        // The status is flattened into a string map so it can travel as a HashMapStringWrapper
        // payload.
        hashMap.putAll(status.convertToMap());
        HashMapStringWrapper wrapper = new HashMapStringWrapper(hashMap);
        // Notify the end of the cluster deployment
        insertResponseTriggerIntoQ(new ResponseTrigger(
                FsmTriggerSingletonFactory.getTrigger(EnumeratedTrigger.CLUSTER_DEPLOYMENT_END_NOTIFICATION), HashMapStringWrapper.class, wrapper));
    }

}
