/*
 * Runs as a Callable after a deployment's wait period ends, and decides what to do from the status
 * string it was built with. When that status shows the deployment in progress, it reduces the
 * status to a bare phase name and picks one of three actions. If Util.isSnortTimedOut accepts the
 * phase, it sends an abort request through the CommunicationHandler. If Util.isLinaConfigApply
 * accepts it, it queues a progress report on the ConfigCommunicationManager. Otherwise it marks
 * the DeploymentDatabaseRecord failed and reports that. The record is shared with the caller and
 * is changed and saved in place.
 */
package com.cisco.ccm;

import com.cisco.deploy.DeploymentDatabaseRecord;
import com.cisco.deploy.Status;
import com.cisco.ngfw.messageinterface.CommunicationHandler;
import com.cisco.ngfw.messages.AbortDeployment;
import com.cisco.ngfw.messages.DeploymentStatus;
import com.cisco.ngfw.messages.MessageType;
import com.cisco.ngfw.messages.manager.CCMMessage;
import com.cisco.ngfw.utils.Util;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.util.concurrent.Callable;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class DeployTimeoutProcessor implements Callable<String>{

    static final Logger logger = LogManager.getLogger(DeployTimeoutProcessor.class.getName());

    private String lastKnownStatus;

    private DeploymentDatabaseRecord record;

    private ConfigCommunicationManager ccmManager;

    private String uniqueId;

    private CommunicationHandler configDispatcher;

    DeployTimeoutProcessor(String uniqueId,String status, DeploymentDatabaseRecord dbr, ConfigCommunicationManager manager,CommunicationHandler cd) {
        this.uniqueId = uniqueId;
        this.record = dbr;
        this.lastKnownStatus = status;
        this.ccmManager = manager;
        this.configDispatcher = cd;
    }

    @Override
    public String call() {
        logger.info(uniqueId + ": Woke up after specified timeout:" + getLastKnownStatus());
        // Any status without the in-progress value skips all actions and is returned unchanged.
        if(getLastKnownStatus().contains(DeploymentStatus.Status.INPROGRESS.getValue())) {
            // check for snort timeout
            //expect status in this format - save - in progress-3_SNORT_LOAD
            //extract 3_SNORT_LOAD from it

            String currentState =
                    null != getLastKnownStatus() && getLastKnownStatus().contains("in progress-") ? getLastKnownStatus().replace("in progress-", "").trim() : getLastKnownStatus();
            // The pattern must match the whole string: one digit, an underscore, then word
            // characters. For example, "in progress-3_SNORT_LOAD" becomes "3_SNORT_LOAD", and the
            // limit-2 split keeps "SNORT_LOAD" with its inner underscore.
            if(currentState.matches("\\d\\_\\w+")) {
                currentState = currentState.split("_", 2)[1];
            }
            logger.debug(uniqueId + ": Woke up after specified timeout:" + currentState);
            if(Util.isSnortTimedOut(currentState)) {
                // send snort timeout message to Snort
                AbortDeployment abortDeployment = new AbortDeployment();
                // The abort request is tied to the deployment only by the record's transaction id,
                // and is sent as JSON inside a MessageType named after the class.
                abortDeployment.setTransactionId(record.getTransactionId());
                abortDeployment.setSnortTimeOut(true);
                MessageType messageType = new MessageType();
                messageType.setName(AbortDeployment.class.getSimpleName());
                messageType.setContent(abortDeployment.toJson());
                configDispatcher.sendMsg(messageType);
            } else if(Util.isLinaConfigApply(currentState)){
                // send progress message to FMC
                logger.info(uniqueId + ": Continuing to wait for Config Apply on Lina to complete");
                // The log is saved before reporting because the progress status copies
                // record.getLog().
                record.setLog(String.format("Continue waiting for Config Apply on Lina to complete "));
                record.save();
                sendLinaProgressDeploymentStatusToFMC(record, currentState);
            }
             else {
                  // send deployment timeout message to FMC
                sendDeploymentTimeoutMsgToFMC(record);
            }
    }
        // The value returned is the constructor's status, whichever branch ran.
        return getLastKnownStatus();
    }

    /**
     * The phase reported is the stripped state, not the full status. Nothing is queued when no
     * manager is set, and interrupt or JSON failures are only logged.
     */
    private void sendLinaProgressDeploymentStatusToFMC(DeploymentDatabaseRecord record, String lastKnownStatus) {
        DeploymentStatus status = null;
        try {
            status = new DeploymentStatus();
            status.setTransactionId(record.getTransactionId());
            status.setTimestamp(System.currentTimeMillis());
            status.setStatus(DeploymentStatus.Status.INPROGRESS);
            status.setPhase(lastKnownStatus);
            status.setLog(record.getLog());
            if(ccmManager != null) {
                ccmManager.messageQueue
                        .put(new CCMMessage(1282, status));
            }
        } catch (InterruptedException e) {
            logger.error(uniqueId + ": Error while sending Deployment Status message to FMC " + record);
        } catch (JsonProcessingException e) {
            logger.error(uniqueId + ": Error while Parsing Deployment Status message " + status);
        }
    }

    /**
     * The FAILED status and log are set on the record even without a manager, but the record is
     * only saved and sent when a manager exists.
     */
    private void sendDeploymentTimeoutMsgToFMC(DeploymentDatabaseRecord record) {
        try {
            logger.error(String.format(uniqueId + ": Deployment timed out"));
            record.setStatus(Status.FAILED);
            record.setLog(String.format("Deployment timedout"));
            if(ccmManager != null) {
                record.save();
                ccmManager.sendStatusMessage(record, (short) 1282);
            }
        } catch (InterruptedException e) {
            logger.error(uniqueId + ": Error while sending Deployment Status message to FMC " + record);
        }
    }

    public String getLastKnownStatus() {
        return this.lastKnownStatus;
    }
}
