package com.cisco.ngfw.configdispatcher.actions;

import com.cisco.ngfw.configdispatcher.enums.ClusterDeploymentTimeoutErrorMessageEnum;
import com.cisco.ngfw.configdispatcher.enums.EnumeratedTrigger;
import com.cisco.ngfw.configdispatcher.interfaces.AppCommunicatorInterface;
import com.cisco.ngfw.configdispatcher.interfaces.CcmCommunicatorInterface;
import com.cisco.ngfw.configdispatcher.interfaces.LinaCommunicatorInterface;
import com.cisco.ngfw.configdispatcher.states.DeploymentInfo;
import com.cisco.ngfw.configdispatcher.triggers.FsmTriggerSingletonFactory;
import com.cisco.ngfw.configdispatcher.triggers.ResponseTrigger;
import com.cisco.ngfw.configdispatcher.utils.HelperUtils;
import com.cisco.ngfw.messages.DeploymentStatus;
import com.cisco.ngfw.messages.DeploymentStatus.Status;
import com.github.oxo42.stateless4j.delegates.Action1;

import java.util.concurrent.BlockingDeque;

import org.apache.log4j.Logger;

/**
 * Class defining actions for ClusterReleaseLinaState
 */
public class ClusterReleaseLinaStateActions extends CommunicatorAwareAction implements
        Action1<DeploymentStatus> {

    private static final Logger logger = Logger
            .getLogger(ClusterReleaseLinaStateActions.class);

    /**
     * Set by doIt and replaced in gotoCleanState; it stays null until either of them runs.
     */
    private DeploymentStatus deploymentStatusMessage = null;
    private ResponseTrigger releaseLinaResponseTrigger = null;

    public ClusterReleaseLinaStateActions(
            LinaCommunicatorInterface linaCommunicator,
            CcmCommunicatorInterface ccmCommunicator,
            AppCommunicatorInterface appCommunicator,
            BlockingDeque<ResponseTrigger> deque) {
        super(linaCommunicator, ccmCommunicator, appCommunicator, deque);
    }

    /**
     * Stores the deployment status and starts the cluster release
     * @param deploymentStatusMessage status of the current deployment
     */
    @Override
    public void doIt(DeploymentStatus deploymentStatusMessage) {
        this.deploymentStatusMessage = deploymentStatusMessage;
        sendClusterReleaseRequest();
    }

    /* ================ Beginning of block of method definitions =============
     * Each method is unique for each FSM trigger.
     * Please make sure you note before adding.
     *=======================================================================*/

    /**
     *  Method to send cluster release request to lina
     */
    public void sendClusterReleaseRequest() {
        // no request is sent to LINA here; only the release-hold flag is set
        DeploymentInfo.getDeploymentInfo().setReleaseClusterHold(true);
        // The state machine leaves this state right after the flag is set, so the success and
        // failure handlers only matter if their triggers arrive later.
        gotoCleanState();
    }

    /**
     * Method to handle successful cluster release request
     */
    public void handleReleaseLinaRequestSuccess() {
        gotoCleanState();
    }

    /**
     * Method to handle cluster release request failure
     */
    public void handleReleaseLinaRequestFailure() {
        logger.error("Cluster Release Lina action Failed");
        // The status is null when this handler runs before doIt; gotoCleanState then builds a
        // timeout failure status instead.
        if (this.deploymentStatusMessage != null) {
            //Append the error message to log field and mark the status as failed
            this.deploymentStatusMessage.setLog(this.deploymentStatusMessage
                    .getLog()
                    + " \nCluster Node Release Lina action Failed;\n ");
            this.deploymentStatusMessage.setStatus(Status.FAILURE);
        }
        gotoCleanState();
    }

    /*======================= X End of block of method definitions ======================*/

    public void gotoCleanState() {
        DeploymentInfo deploymentInfo = DeploymentInfo.getDeploymentInfo();
        // During an HA setup any stored status is discarded and an empty status is sent instead,
        // so a failure recorded by handleReleaseLinaRequestFailure is not reported in that case.
        if(deploymentInfo.isHaSetupInProgress())
        {
            deploymentStatusMessage = HelperUtils.getEmptyDeploymentStatus();
        }
        else if(null == deploymentStatusMessage)
        {
            String logMessage = ClusterDeploymentTimeoutErrorMessageEnum.CLUSTER_HOLD_REQUEST_TIMEOUT.getErrorMessage();
            deploymentStatusMessage = HelperUtils.getDeploymentStatusForUM(logMessage, Status.FAILURE);
        }
        // The trigger always carries a non-null status, because every branch above either keeps or
        // replaces the stored one.
        releaseLinaResponseTrigger = new ResponseTrigger(
            FsmTriggerSingletonFactory
                .getTrigger(EnumeratedTrigger.GOTO_CLEAN_STATE),
            DeploymentStatus.class, deploymentStatusMessage);
        insertResponseTriggerIntoQ(releaseLinaResponseTrigger);

    }
}
