/*
 * Collects node-cert events in one static list, saves them to a store and forwards them to UM over
 * the CCM communicator. handleNodeCertEvent turns each message's content into a NodeCertEvent,
 * appends the message, saves the whole list, then attempts a send. A send happens only off-box,
 * when the last deployment's record is DEPLOYED and no deployment is ongoing; otherwise the events
 * stay in the list and on disk. processNodeCertEventsOnRestart reloads saved events and attempts
 * the same send. The static communicators must be set by constructing an instance before any
 * static method runs.
 */
package com.cisco.ngfw.configdispatcher;

import com.cisco.deploy.DeploymentDatabaseRecord;
import com.cisco.deploy.Status;
import com.cisco.ngfw.AppLauncher;
import com.cisco.ngfw.configdispatcher.enums.Constants;
import com.cisco.ngfw.configdispatcher.interfaces.CcmCommunicatorInterface;
import com.cisco.ngfw.configdispatcher.interfaces.LinaCommunicatorInterface;
import com.cisco.ngfw.configdispatcher.store.StateStore;
import com.cisco.ngfw.configdispatcher.utils.FileOperations;
import com.cisco.ngfw.messages.MessageType;
import com.cisco.ngfw.messages.NodeCertEvent;
import com.cisco.ngfw.messages.StartDeployment;

import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * This class defines processor for Node Cert Event
 * 
 */
public class NodeCertEventProcessor {
    // Get the logger
    private static Logger logger = Logger.getLogger(NodeCertEventProcessor.class);

    /**
     * Pending events shared by all callers; handleNodeCertEvent and processNodeCertEventsOnRestart
     * append to it, and sendNodeCertEventsToUM empties it only after every send succeeds.
     */
    private static final List<MessageType> NODE_CERT_EVENTS = new LinkedList<MessageType>();

    /**
     * Static, yet assigned in the constructor, so each new instance replaces the communicators
     * used by all static methods.
     */
    private static CcmCommunicatorInterface ccmCommunicator;
    private static LinaCommunicatorInterface linaCommunicator;

    public List<MessageType> getNodeCertEvents() {
        return NODE_CERT_EVENTS;
    }

    public NodeCertEventProcessor(LinaCommunicatorInterface m_linaCommunicator, CcmCommunicatorInterface ccmCommunicatorInterface) {
        linaCommunicator = m_linaCommunicator;
        ccmCommunicator = ccmCommunicatorInterface;
    }

    private static LinaCommunicatorInterface getLinaCommunicator() {
        return linaCommunicator;
    }

    private static CcmCommunicatorInterface getCcmCommunicator() {
        return ccmCommunicator;
    }

    /**
     * Sends accumulated Node-Cert-Events to UM
     */
    public static void sendNodeCertEventsToUM() {
        try {
            boolean isEmpty = NodeCertEventProcessor.NODE_CERT_EVENTS.isEmpty();
            if (!isEmpty) {
                logger.error("Sending NODE_CERT_EVENT_STATUS to CCM ");
                // If any send throws, the catch skips the clear and the file removal, so the list
                // and the file keep every event, including those already sent.
                for (MessageType nodeCertEvent : NODE_CERT_EVENTS) {
                    logger.error("handling name: " + nodeCertEvent.getName());
                    getCcmCommunicator().sendResponseToUM(nodeCertEvent);
                }
                // The list is cleared before the stored file is deleted, so the in-memory queue
                // and the saved copy are emptied together after a full send.
                NODE_CERT_EVENTS.clear();
                // remove the file from file system
                if (FileOperations.doesExist(Constants.NODE_CERT_EVENT_FILE)) {
                    FileOperations.removeFile(Constants.NODE_CERT_EVENT_FILE);
                }
            }
        } catch (Exception e) {
            logger.error("Unable to send Node-Cert-Events to manager", e);
        }
    }

    /**
     * Optionally saves the LINA config and sends Node-Cert-Events to UM
     * @param doSave - Saves the running LINA config as startup config before sending
     */
    private static void saveAndSendNodeCertEvents(boolean doSave) {
        try {
            // Only off-box runs go on; on-box calls return without sending, and the events stay
            // queued.
            if (!AppLauncher.isOffBox) {
                logger.debug("Node-Cert-Event not supported on on-box manager");
                return;
            }
            // ensure last deploy from UM succeeded
            StartDeployment deploy = StateStore.getStateStoreInstance().loadLastDeploy();
            DeploymentDatabaseRecord ddbRecord = DeploymentDatabaseRecord.getRecordByTransactionId(deploy.getTransactionId());

            Status lastDeployStatus = ddbRecord.getStatus();
            logger.info("last deploy status is " + lastDeployStatus);

            // Both conditions must hold; otherwise nothing is saved or sent, and a later event or
            // a restart triggers the next attempt.
            if ((lastDeployStatus == Status.DEPLOYED) && !getCcmCommunicator().isDeploymentOngoing()) {
                if (doSave) {
                    getLinaCommunicator().saveLinaConfigAsStartupConfig(false, false);
                }
                sendNodeCertEventsToUM();
            }
        } catch (Exception e) {
            logger.error("unable to save/send node-cert-event", e);
        }
    }

    /**
     * Example: a status code with ordinal 0 or 1 saves the LINA config and then sends, while
     * ordinal 2 or higher sends without saving.
     */
    public static void handleNodeCertEvent(MessageType message) {
        logger.error("Handling Node-Cert-Event");
        try {
            boolean isSuccess = true;
            String content = message.getContent();
            if (content == null) {
                logger.error("invalid Node-Cert-Event content");
                return;
            }
            // If parsing the content throws, the catch logs it and the message is neither queued
            // nor saved.
            NodeCertEvent nodeCertEvent = new NodeCertEvent(message.getContent());
            message.setContent(nodeCertEvent.toJson());

            NODE_CERT_EVENTS.add(message);
            // The whole list is saved before the send attempt, so a restart can replay anything
            // that was not yet sent.
            StateStore.getStateStoreInstance().saveNodeCertEvent(NODE_CERT_EVENTS);
            // status codes past ordinal 1 send the event without saving the config
            if (nodeCertEvent.getStatusCode().ordinal() > 1) {
                isSuccess = false;
            }
            saveAndSendNodeCertEvents(isSuccess);
        } catch (Exception e) {
            logger.error("Error processing Node-Cert-Event", e);
        }
    }
    /**
     * Reads, deserializes, saves and sends stored Node-Cert-Events to UM
     */
    public void processNodeCertEventsOnRestart() {
        try {
            // if a node-cert-event has not been sent, file exists in the system; send the event on restart
            if (FileOperations.doesExist(Constants.NODE_CERT_EVENT_FILE)) {
                logger.error("On restart, sending node cert events");
                List<MessageType> nodeCertEvents = StateStore.getStateStoreInstance().loadNodeCertEvent();
                if (null != nodeCertEvents) {
                    NODE_CERT_EVENTS.addAll(nodeCertEvents);
                    saveAndSendNodeCertEvents(true);
                }
            }
        } catch (Exception e) {
            logger.error("Failed processing Node-Cert-Events" + e.getMessage());
        }
    }
}
