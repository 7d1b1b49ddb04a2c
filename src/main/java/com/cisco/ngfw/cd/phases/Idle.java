/*
 * Represents the idle state of the config dispatcher as a single lazily created instance. An
 * incoming event goes to a handler chosen by message name, which queues it; names without a
 * handler are dropped. canPhaseProcessEvent uses the latest deployment context to decide whether
 * idle may take a message. Mostly this is allowed only when no deployment is running, with
 * exceptions for a StartDeployment resent for the in-progress transaction and for four
 * configuration and cluster messages during any in-progress deployment.
 */
package com.cisco.ngfw.cd.phases;

import com.cisco.ngfw.cd.api.EventListener;
import com.cisco.ngfw.cd.api.IdleMessageHandler;
import com.cisco.ngfw.cd.utility.DeploymentContext;
import com.cisco.ngfw.cd.utility.DeploymentHelper;
import com.cisco.ngfw.cd.utility.IdleMessageHandlerFactory;
import com.cisco.ngfw.messages.DeploymentStatus;
import com.cisco.ngfw.messages.MessageType;
import com.cisco.ngfw.messages.StartDeployment;

import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * Singleton representing the idle state of config dispatcher
 */
public class Idle implements EventListener {
    private static Logger logger = Logger.getLogger(Idle.class);
    public static final int TIMEOUT = 500;

    private static Idle instance = null;

    private Idle() {
    }

    public static Idle getInstance() {
        // Created on the first call and reused by every later call.
        if (null == instance) instance = new Idle();
        return instance;
    }

    @Override
    public void handleFtdEvent(MessageType msg) {
        logger.debug("Received " + msg.getName() + " in Idle Phase");
        try {
            IdleMessageHandler idleMessageHandler = IdleMessageHandlerFactory.getIdleMessageHandler(msg.getName());
            if (null != idleMessageHandler) {
                idleMessageHandler.queueMessage(msg);
            }
        } catch (Exception exp) {
            // Exceptions from the factory or from queueing are logged and not rethrown, so the
            // event is simply lost.
            logger.error("Error while processing events in Idle Phase " + exp.getMessage());
        }
    }

    /**
     * Checks if current Phase can process the given message
     */
    @Override
    public boolean canPhaseProcessEvent(MessageType msg) {
        DeploymentContext context = null;
        if ("StartDeployment".equalsIgnoreCase(msg.getName())) {
            StartDeployment startDeploymentMessage;
            try {
                context = DeploymentHelper.fetchLatestDeploymentContext(false);
                // With no earlier deployment context, nothing can be running, so the start request
                // is accepted.
                if (null == context) {
                    return true;
                }
                startDeploymentMessage = StartDeployment.fromJson(msg.getContent());
                // A start whose transaction id equals the in-progress deployment's is accepted. A
                // different id, or a parse IOException, falls through to the final status check
                // below.
                if (DeploymentStatus.Status.INPROGRESS.toString().equalsIgnoreCase(context.getDeploymentStatus()) && context.getTransactionId() == startDeploymentMessage.getTransactionId()) {
                    return true;
                }
            } catch (IOException e) {
                logger.error("Exception while parsing start deployment message ", e);
            }
        } else if (msg.getName().equals("Start-Config-Sequence")
                || msg.getName().equals("Cluster-App-Conf-Apply-Request")
                || msg.getName().equals("Cluster-Register-Heartbeat")
                || msg.getName().equals("Cluster-Ssp-Deploy-Request")) {
            // These four messages are accepted when no context exists or while a deployment is
            // INPROGRESS; any other non-terminal status is rejected by the final check.
            context = DeploymentHelper.fetchLatestDeploymentContext(true);
            if (null == context) {
                return true;
            }
            if (DeploymentStatus.Status.INPROGRESS.toString().equalsIgnoreCase(context.getDeploymentStatus())) {
                return true;
            }
        } else {
            context = DeploymentHelper.fetchLatestDeploymentContext(false);
            logger.debug("Checking if Idle phase can process: " + msg.getName());
        }
        // Idle rejects a message only when a context exists and its status is none of FAILURE,
        // SUCCESS or SKIPPED. For example, a StartDeployment for another transaction while the
        // status is INPROGRESS is rejected here.
        if (context != null &&
                !(DeploymentStatus.Status.FAILURE.toString().equalsIgnoreCase(context.getDeploymentStatus()) ||
                        DeploymentStatus.Status.SUCCESS.toString().equalsIgnoreCase(context.getDeploymentStatus()) ||
                        DeploymentStatus.Status.SKIPPED.toString().equalsIgnoreCase(context.getDeploymentStatus()))) {
            logger.debug("Idle phase cannot process: " + msg.getName());
            return false;
        }
        return true;
    }

    @Override
    public void handleAbortHaDeployment(MessageType msg) {
        logger.error("AbortHaDeployment received in Idle. Ignoring");
        return;
    }
}
