/*
 * Runs one deployment through the config dispatcher and blocks until it reports an end state or
 * two hours pass. The task registers itself for deployment status messages and then starts the
 * deployment, passing the deploy database as a directory and a file name. The handler callback
 * parses each JSON status, records messages on the context, and, for a completed state, sets and
 * saves the state and notifies the waiting thread. Both sides lock the shared context and use it
 * as the monitor. After waking, execute checks the deadline and then turns the final state into a
 * normal return or a DeploymentException.
 */
package com.cisco.ngfw.onbox.deploy.tasks;

import com.cisco.ngfw.onbox.deploy.DeploymentContext;
import com.cisco.ngfw.onbox.deploy.FTDDeploymentContext;
import com.cisco.ngfw.onbox.deploy.LinaErrorMessageParser;
import com.cisco.ngfw.onbox.deploy.utils.DeploymentUtils;
import com.cisco.ngfw.onbox.exceptions.DeploymentException;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.DeploymentStatus;
import com.cisco.ngfw.onbox.models.DeploymentStatusMessage;
import com.cisco.ngfw.onbox.utils.ConfigDispatcherCommunicator;
import com.cisco.ngfw.onbox.utils.cd.ConfigDispatcherMessageHandler;
import com.cisco.ngfw.onbox.utils.cd.ConfigDispatcherMessages;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

@Component
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class ConfigDispatcherDeploymentTask extends FTDDeploymentTask implements ConfigDispatcherMessageHandler {

    private static Logger logger = LoggerFactory.getLogger(ConfigDispatcherDeploymentTask.class);
    /**
     * Two hours in milliseconds: 1000 * 60 * 60 * 2 = 7,200,000. This fits in an int, so the int
     * multiplication does not overflow before it widens to long.
     */
    public static final long DEPLOYMENT_TIMEOUT = 1000 * 60 * 60 * 2;
    /**
     * Prefix removed from deployDBLocation before the path goes to the dispatcher, so "/ngfw/x/db"
     * is sent as "/x/db". Paths without this prefix are passed unchanged.
     */
    private static final String NGFW_PATH = "/ngfw";

    @Autowired
    private ConfigDispatcherCommunicator configDispatcherCommunicator;

    @Autowired
    protected DeploymentUtils deploymentUtils;

    private final ObjectMapper objMapper = new ObjectMapper();

    @Override
    protected void execute() throws DeploymentException {     
        // Registration comes before the deployment starts, so status messages sent as soon as it
        // begins already reach this handler.
        configDispatcherCommunicator.registerConfigDispatcherMessagehandler(ConfigDispatcherMessages.CD_CMD_DEPLOYMENT_STATUS, this);

        // invoke config dispatcher.
        invokeConfigDispatcherDeployment(context, deployDBLocation.startsWith(NGFW_PATH) ? deployDBLocation.substring(NGFW_PATH.length()) : deployDBLocation);

        // wait until deployment completes
        long allocatedTotalDeploymentClockTime = DeploymentUtils.getCurrentTimeInMilliseconds() + DEPLOYMENT_TIMEOUT ;
        // The deadline was computed just above, so this is almost exactly DEPLOYMENT_TIMEOUT. It
        // stays a difference so the wait is measured against the same absolute deadline used in
        // the timeout check below.
        long remainingWaitTime = allocatedTotalDeploymentClockTime - DeploymentUtils.getCurrentTimeInMilliseconds();
        // A single wait. It can end on notify, on timeout, on interrupt or on a spurious wakeup,
        // so the state is checked again afterwards and not assumed final.
        waitForDeployment(remainingWaitTime);

        // deployment timed out
        if (DeploymentUtils.getCurrentTimeInMilliseconds() >= allocatedTotalDeploymentClockTime) {
            logger.info("currentTimeMilli: " + DeploymentUtils.getCurrentTimeInMilliseconds());
            logger.info("allocatedTime:" + allocatedTotalDeploymentClockTime);
            context.setCdDeploymentMessage(new MessageData("DEPLOY.checksumTimeoutError").getMessage());
            context.getDeploymentStatus().setStateTransition(DeploymentStatus.DeploymentState.DEPLOY_TIMEOUT);
            // The timeout state is saved before throwing, so the stored status shows the timeout
            // even though the exception ends the task.
            deploymentRepository.updateDeploymentStatus(context.getDeploymentStatus());
            throw new DeploymentException("DEPLOY.timeoutError");
        }

        logger.info("config dispatcher invocation complete");
        // Turns the state left by the message handler into the task result, and throws for
        // anything other than DEPLOYED.
        didConfigDispatcherInvocationFail();
    }

    private void didConfigDispatcherInvocationFail() {
        logger.info("Deployment Status id: "+context.getDeploymentId());
        logger.info("Got response from CD .. cdResponseDeploymentState : " + context.getDeploymentStatus().getState());
        DeploymentStatus.DeploymentState cdResponseDeploymentState = context.getDeploymentStatus().getState();

        switch(cdResponseDeploymentState) {
        case DEPLOYED:
            break;
        case DEPLOY_FAILED:
            throw new DeploymentException("DEPLOY.error");
        case DEPLOY_TIMEOUT:
            throw new DeploymentException("DEPLOY.timeoutError");
        default:
            // Any other state, for example DEPLOYING after an early wakeup, is changed to
            // DEPLOY_FAILED with setState before the generic error is thrown.
            context.getDeploymentStatus().setState(DeploymentStatus.DeploymentState.DEPLOY_FAILED);
            throw new DeploymentException("DEPLOY.error");
        }
    }

    /**
     * The path must be non-empty and must contain File.separator. It is split at the last
     * separator, so "/a/b/deploy.db" becomes directory "/a/b" and file "deploy.db".
     */
    public void invokeConfigDispatcherDeployment(DeploymentContext context, String deployDBPath) {
        if (deployDBPath == null || deployDBPath.length() == 0) {
            throw new DeploymentException("DEPLOY.generalError", "Deploy database not defined");
        }
        String deployDBFilePath = deployDBPath.substring(0, deployDBPath.lastIndexOf(File.separator));
        String fileName = deployDBPath.substring(deployDBPath.lastIndexOf(File.separator) + 1, deployDBPath.length());
        configDispatcherCommunicator.startDeployment(context.getDeploymentId(), deployDBFilePath, fileName);
    }

    /**
     * Callback for each DEPLOYMENT_STATUS message. A message that cannot be parsed is logged and
     * dropped, and the waiting thread keeps waiting until another message arrives or the deadline
     * passes.
     */
    public void onReceivingConfigDispatcherMessage(ConfigDispatcherMessages messageType, String rawMessageContent) {
        com.cisco.ngfw.messages.DeploymentStatus deploymentStatusMsg;
        try {
            if (logger.isDebugEnabled()) {
                logger.debug("raw message content for message type " + (messageType == null ? null : messageType.name()));
                logger.debug(rawMessageContent);
            }

            deploymentStatusMsg = objMapper.readValue(rawMessageContent, com.cisco.ngfw.messages.DeploymentStatus.class);
        } catch (IOException e) {
            logger.error("Unable to map the string message into a deployment status message using object mapper" + e.getMessage());
            return;
        }
        DeploymentStatus.DeploymentState state = null;
        logger.info("Message received from CD: " + deploymentStatusMsg.getLog());
        // Maps the dispatcher status to a local state. INPROGRESS, PENDING, DOWNLOADED and unknown
        // statuses become DEPLOYING; only SUCCESS and FAILURE give final states.
        switch (deploymentStatusMsg.getStatus()) {
            case INPROGRESS:
            case PENDING:
            case DOWNLOADED:
            	// A progress event is posted only when the dispatcher names the phase it is
            	// running.
            	if (null != deploymentStatusMsg.getPhase()) {
            		postDeploymentEvent("CD currently executing " + deploymentStatusMsg.getPhase(), true, 
            				DeploymentStatusMessage.DeploymentTaskState.IN_PROGRESS, System.currentTimeMillis());
            	}
                state = DeploymentStatus.DeploymentState.DEPLOYING;
                break;
            case SUCCESS:
                logger.info("Got success message from config dispatcher...");
                state = DeploymentStatus.DeploymentState.DEPLOYED;
                String cdDeploymentMessage = "Deployed successfully";
                context.setCdDeploymentMessage(cdDeploymentMessage);
                deploymentUtils.addDeploymentMessage(context.getDeploymentStatus(), cdDeploymentMessage);
                context.setCdDeploymentMessage(cdDeploymentMessage);
                break;
            case FAILURE:
                logger.info("got failure message from config dispatcher");
                state = DeploymentStatus.DeploymentState.DEPLOY_FAILED;
                // Message priority on failure: the dispatcher's error string first, then an error
                // parsed from the Lina output, and last a generic "failed for unknown reason"
                // message.
                if (!StringUtils.isEmpty(deploymentStatusMsg.getErrorString())) {
                    deploymentUtils.addDeploymentMessage(context.getDeploymentStatus(), deploymentStatusMsg.getErrorString());
                    context.setCdDeploymentMessage(deploymentStatusMsg.getErrorString());
                } else {//need to pass Lina output from CD to FDM
                    // The raw Lina output is kept on both the context and the status whenever
                    // there is no error string, even when parsing it gives nothing.
                    context.setCliErrorMessage(deploymentStatusMsg.getLinaOutput());
                    //also pass to DeploymentStatus
                    context.getDeploymentStatus().setCliErrorMessage(deploymentStatusMsg.getLinaOutput());
                    String errorMsg = parseLinaErrorMessage(deploymentStatusMsg);
                    if (errorMsg != null && errorMsg.length() > 0) {
                        deploymentUtils.addDeploymentMessage(context.getDeploymentStatus(), errorMsg);
                        context.setCdDeploymentMessage(errorMsg);
                    } else {
                        deploymentUtils.addDeploymentMessage(context.getDeploymentStatus(), new MessageData("DEPLOY.failedUnknownReason").getMessage());
                        context.setCdDeploymentMessage(new MessageData("DEPLOY.failedUnknownReason").getMessage());
                    }
                }
                break;
            default:
                state = DeploymentStatus.DeploymentState.DEPLOYING;
                break;
        }
        // Only states that isCompletedState accepts update, save and notify; any other state
        // returns without waking the waiter.
        if (DeploymentStatus.isCompletedState(state)) {
            // The lock is the same monitor used in waitForDeployment. notify requires holding it,
            // and taking it makes the new state visible to the waiting thread.
            synchronized (context) {
                logger.info("Notifying context");
                context.getDeploymentStatus().setStateTransition(state);
                deploymentRepository.updateDeploymentStatus(context.getDeploymentStatus());
                context.notify();
            }
        }
    }

    // parse error message from the lina output when the CD message carries no error string
    private String parseLinaErrorMessage(com.cisco.ngfw.messages.DeploymentStatus deploymentStatus) {
        return LinaErrorMessageParser.parseLinaErrorMessage(deploymentStatus.getLinaOutput());
    }

    /**
     * Skips waiting when no time is left. Under the lock it also checks whether the state is
     * already complete, so a notify sent before the wait began is not missed.
     */
    private void waitForDeployment(long remainingWaitTime) {
        if (remainingWaitTime > 0) {
            try {
                synchronized (context) {
                    if (!DeploymentStatus.isCompletedState(context.getDeploymentStatus().getState())) {
                        context.wait(remainingWaitTime);
                    }
                }
            } catch (InterruptedException e) {
                logger.error("InterruptedException occurred"+e);
                // Restores the interrupt flag. The caller then sees no final state and the
                // deployment fails after the checks in execute.
                Thread.currentThread().interrupt();
            }
        }
    }
}
