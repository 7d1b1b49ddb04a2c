/*
 * Queues node certificate events received from the device, persists the queue through StateStore,
 * and relays it to the manager through the CCM communicator once the device is off-box and no
 * deployment or app sync is running. Events arrive through handleNodeCertEvent or, after a
 * restart, through processNodeCertEventsOnRestart. Both paths end in saveAndSendNodeCertEvents,
 * which checks canProcessNodeCertEvent, can save the lina configuration as startup configuration,
 * and then calls sendNodeCertEventsToUM. The queue and both communicators are static and shared by
 * all instances, so one instance must be constructed before any static method runs; otherwise the
 * communicator getters return null and the resulting exception is only logged.
 */
package com.cisco.ngfw.configdispatcher;

import com.cisco.ngfw.AppLauncher;
import com.cisco.ngfw.cd.utility.DeploymentHelper;
import com.cisco.ngfw.configdispatcher.enums.Constants;
import com.cisco.ngfw.configdispatcher.interfaces.CcmCommunicatorInterface;
import com.cisco.ngfw.configdispatcher.interfaces.LinaCommunicatorInterface;
import com.cisco.ngfw.configdispatcher.store.StateStore;
import com.cisco.ngfw.configdispatcher.utils.FileOperations;
import com.cisco.ngfw.messages.MessageType;
import com.cisco.ngfw.messages.NodeCertEvent;

import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Handle Node-Cert-Events
 */

public class NodeCertEventProcessor {

    private static Logger logger = Logger.getLogger(NodeCertEventProcessor.class);
    /**
     * Static queue of pending events; entries stay here, and in the persisted file, until
     * sendNodeCertEventsToUM has sent every one of them.
     */
    private static final List<MessageType> NODE_CERT_EVENTS = new LinkedList<>();
    private static CcmCommunicatorInterface ccmCommunicator = null;
    private static LinaCommunicatorInterface linaCommunicator = null;

    public List<MessageType> getNodeCertEvents() {
        return NODE_CERT_EVENTS;
    }

    /**
     * Overwrites the static communicators used by every static method, so the most recently
     * constructed instance decides where events go.
     */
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
     * Sends the whole queue in insertion order, then empties it and deletes the persisted file. If
     * any send throws, the clear and the delete are skipped, so the next attempt resends
     * everything, including events already delivered.
     */
    public static void sendNodeCertEventsToUM() {
        try {
            boolean isEmpty = NODE_CERT_EVENTS.isEmpty();
            if (!isEmpty) {
                logger.error("Sending NODE_CERT_EVENT_STATUS to CCM ");
                for (MessageType nodeCertEvent : NODE_CERT_EVENTS) {
                    logger.error("handling name: " + nodeCertEvent.getName());
                    getCcmCommunicator().sendResponseToUM(nodeCertEvent);
                }
                NODE_CERT_EVENTS.clear();
                if (FileOperations.doesExist(Constants.NODE_CERT_EVENT_FILE)) {
                    FileOperations.removeFile(Constants.NODE_CERT_EVENT_FILE);
                }
            }
        } catch (Exception e) {
            logger.error("Unable to send Node-Cert-Events to manager", e);
        }
    }

    /**
     * Checks run in order. When AppLauncher.isOffBox is false nothing is ever processed, and an
     * empty queue needs no work. An ongoing deployment or app sync defers sending and leaves the
     * queue and file intact for a later call.
     */
    private static boolean canProcessNodeCertEvent() {
        boolean canProcess = true;
        if (!AppLauncher.isOffBox) {
            logger.info("Node-Cert-Event not supported on on-box manager");
            canProcess = false;
        } else if (NODE_CERT_EVENTS.isEmpty()) {
            canProcess = false;
            logger.info("no Node-Cert-Events to process");
        } else if (getCcmCommunicator().isDeploymentOngoing() || DeploymentHelper.isAppSyncInProgress()) {
            canProcess = false;
            logger.info("appsync/deployment in progress, delay processing of node cert events");
        }
        return canProcess;
    }

    public static void saveAndSendNodeCertEvents(boolean doSave) {
        try {
            if (canProcessNodeCertEvent()) {
                logger.info("should do write mem ? :" + doSave);
                // The save runs before sending; if it throws, the outer catch skips sending and
                // the events remain queued.
                if (doSave) {
                    logger.info("doing write mem for certificates");
                    getLinaCommunicator().saveLinaConfigAsStartupConfig(false, false);
                }
                sendNodeCertEventsToUM();
            }
        } catch (Exception e) {
            logger.error("unable to save/send node-cert-event", e);
        }
    }

    /**
     * Handles a Node-Cert-Event sent by the device: the event is stored, "write-mem" is done on lina when the
     * status code indicates success, and the event is relayed to the manager.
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
            // The raw content is parsed into NodeCertEvent and replaced by its JSON form, so the
            // queued and persisted message carries that representation.
            NodeCertEvent nodeCertEvent = new NodeCertEvent(message.getContent());
            message.setContent(nodeCertEvent.toJson());
            NODE_CERT_EVENTS.add(message);
            // The full queue is persisted before any send attempt, so a deferred or failed send
            // survives a service restart.
            StateStore.getStateStoreInstance().saveNodeCertEvent(NODE_CERT_EVENTS);
            // Status codes with ordinal 0 or 1 trigger the startup-config save. For example,
            // ordinal 2 still queues and sends the event but skips the save.
            if (nodeCertEvent.getStatusCode().ordinal() > 1) {
                isSuccess = false;
            }
            saveAndSendNodeCertEvents(isSuccess);
        } catch (Exception e) {
            logger.error("Error processing Node-Cert-Event", e);
        }
    }

    // on service restart, events persisted in file are reloaded, written to memory and sent again
    public void processNodeCertEventsOnRestart() {
        try {
            // Only acts when the persisted file exists, which is the case when a previous run
            // queued events without sending them all.
            if (FileOperations.doesExist(Constants.NODE_CERT_EVENT_FILE)) {
                logger.error("On restart, sending node cert events");
                // reload from file and send all node cert events
                List<MessageType> nodeCertEvents = StateStore.getStateStoreInstance().loadNodeCertEvent();
                if (nodeCertEvents != null) {
                    NODE_CERT_EVENTS.addAll(nodeCertEvents);
                    // Loaded events are appended to whatever is already queued, and the save is
                    // forced because the status codes of reloaded events are not examined again.
                    saveAndSendNodeCertEvents(true); // always initiate write memory for persisted events
                }
            }
        } catch (Exception e) {
            logger.error("Failed processing Node-Cert-Events" + e.getMessage());
        }
    }
}
