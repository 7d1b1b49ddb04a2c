/*
 * Restores the SSP configuration saved for the current transaction by sending it back as a REST
 * PUT. It then records the outcome on the deployment status message and marks the deployment as
 * failed. Device events during the phase are filtered and forwarded as cluster config messages,
 * the same way the Lina rollback phase handles them.
 */
package com.cisco.ngfw.cd.phases.rollback;

import com.cisco.ngfw.cd.api.AbstractDeploymentPhase;
import com.cisco.ngfw.cd.api.Phase;
import com.cisco.ngfw.cd.utility.DeploymentContext;
import com.cisco.ngfw.cd.utility.DeploymentHelper;
import com.cisco.ngfw.cd.utility.Phases;
import com.cisco.ngfw.configdispatcher.communicators.SspRestCommunicator;
import com.cisco.ngfw.messages.DeploymentStatus;
import com.cisco.ngfw.messages.MessageType;
import com.cisco.ngfw.messages.RestRequest;
import com.cisco.ngfw.mysqltables.SspRollbackRecord;

import java.util.List;
import java.util.Map;

public class SspRollback extends AbstractDeploymentPhase {

    @Override
    public void handleFtdEvent(MessageType msg) {
        boolean isIgnorableEvent = DeploymentHelper.shouldIgnoreEvent(Phases.SSP_ROLLBACK.toString(), msg);
        if (!isIgnorableEvent) {
            DeploymentHelper.processClusterConfigMessage(deploymentContext, msg, Phases.SSP_ROLLBACK);
        }
    }

    @Override
    public boolean phaseExecute() {
        DeploymentContext context = getDeploymentContext();
        logger.info("Executing SspRollback");

        boolean isSspRollbackSuccess = true;
        // The saved ini config is looked up by transaction id. When none exists nothing is sent,
        // and the outcome below depends only on the error code of the unsent request.
        String iniConfig = SspRollbackRecord.getIniConfig(context.getTransactionId());
        RestRequest resReq = new RestRequest();
        if (null != iniConfig) {
            resReq.setRequest(iniConfig);
            SspRestCommunicator.getInstance().handlePutRequest(resReq);
        } else {
            logger.info("SSP Rollback config not found for Transaction ID: " + context.getTransactionId());
        }

        // The PUT result is read back from the request object itself: a non-empty error code means
        // failure, and that code and its string go onto the status message.
        if (null != resReq.getErrorCode() && !resReq.getErrorCode().isEmpty()) {
            logger.info("SSP Config Rollback Failed");
            updateDeployStatusMsg(resReq.getErrorCode(), resReq.getErrorString());
            isSspRollbackSuccess = false;
        } else {
            logger.info("SSP Config Rollback Successful");
            updateDeployStatusMsg("SSP Config Rollback Successful");
        }
        // The deployment status becomes FAILURE whether or not the SSP rollback succeeded.
        context.setDeploymentStatus(DeploymentStatus.Status.FAILURE.toString());
        return isSspRollbackSuccess;
    }

    @Override
    public void onError(String error, DeploymentContext context) {
    }

    @Override
    public Map<String, List<Phase>> getRollbackPhases(DeploymentContext context) {
        logger.error("Rollback flow failed - Catastrophic Failure. Attempt Deploy again");
        return null;
    }

    /**
     * Appends to the status log and, when the Lina output is null or empty, sets a generic pointer
     * to the log so that output is not left empty.
     */
    private void updateDeployStatusMsg(String log) {
        DeploymentStatus deploymentStatusMsg = deploymentContext.getDeploymentStatusMsg();
        deploymentStatusMsg.appendLog(log);
        String linaOutput = deploymentStatusMsg.getLinaOutput();
        if (null == linaOutput || linaOutput.isEmpty()) {
            deploymentStatusMsg.setLinaOutput("Deployment Failed look at the log ");
        }
    }

    /**
     * Overwrites, rather than appends to, the status error code and error string.
     */
    private void updateDeployStatusMsg(String errorCode, String errorString) {
        DeploymentStatus deploymentStatusMsg = deploymentContext.getDeploymentStatusMsg();
        deploymentStatusMsg.setErrorCode(errorCode);
        deploymentStatusMsg.setErrorString(errorString);
    }
}
