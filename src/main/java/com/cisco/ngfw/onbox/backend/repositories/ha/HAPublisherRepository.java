/*
 * Reports config import status both locally and to the HA peer. startPublisher reads the HA status
 * with a forced-operation parameter, skips a missing or SINGLE_NODE status, and starts a pub/sub
 * publisher on this node's own tap interface IP with the pubsub port. publishImportStatusMessage
 * first posts a ConfigImportStatus on the local event bus. It then sends the same object as
 * IMPORT_STATUS JSON through publishMessage, which drops it with an error log when no publisher is
 * running, so local listeners still get it on a single node. stopPublisher stops the publisher and
 * clears the field.
 */
package com.cisco.ngfw.onbox.backend.repositories.ha;

import com.cisco.ngfw.onbox.backend.repositories.HAStatusRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.messaging.models.proto.MessageProto;
import com.cisco.ngfw.onbox.messaging.models.pubsub.ConfigImportStatus;
import com.cisco.ngfw.onbox.messaging.models.pubsub.ImportStatus;
import com.cisco.ngfw.onbox.messaging.models.pubsub.PubSubMessageType;
import com.cisco.ngfw.onbox.messaging.pubsub.MessagePublisher;
import com.cisco.ngfw.onbox.models.ha.HANodeState;
import com.cisco.ngfw.onbox.models.ha.HAStatus;
import com.cisco.ngfw.onbox.ngfweventbus.NGFWEventBus;
import com.cisco.ngfw.onbox.utils.JsonUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;

public class HAPublisherRepository {
    @Autowired
    HAStatusRepository                       haStatusRepository;
    @Autowired
    NGFWEventBus                             ngfwEventBus;

    @SuppressWarnings("unchecked")
    private final RepositoryParam            param        = new RepositoryParam().userName("system-user")
            .forceOperation(true);

    /**
     * Null before start, on a single node and after stop; publishMessage checks for this.
     */
    private MessagePublisher                 messagePublisher;

    @Value("${ha.pubsub.portNo}")
    private int                              publisherPortNo;

    @Value("${ha.messaging.tapInterfaceIpPrimary}")
    private String                           tapInterfaceIpPrimary;

    @Value("${ha.messaging.tapInterfaceIpSecondary}")
    private String                           tapInterfaceIpSecondary;

    private static Logger                    logger       = LoggerFactory.getLogger(HAPublisherRepository.class);

    public void startPublisher() {
        HAStatus haStatus = haStatusRepository.getEntity(null, param);
        if (haStatus == null || haStatus.getNodeState() == HANodeState.SINGLE_NODE) {
            logger.info("skipping message publisher start as node state is SINGLE");
            return;
        }
        
        // Created before the role check, so an unrecognised role leaves a publisher that was never
        // started, and stopPublisher will still stop it.
        messagePublisher = new MessagePublisher();
        String ipAddress = null;
        switch (haStatus.getNodeRole()) {
        case HA_PRIMARY:
            // The publisher binds to this node's own IP; HASubscriberRepository on the peer dials
            // that address on the same pubsub port.
            ipAddress = tapInterfaceIpPrimary;
            break;
        case HA_SECONDARY:
            ipAddress = tapInterfaceIpSecondary;
            break;
        default:
            break;
        }
        if (ipAddress != null) {
            logger.info("starting message publisher on ip : " + ipAddress);
            messagePublisher.startPublisher(ipAddress, publisherPortNo);
        }
    }

    /**
     * Only publishImportStatusMessage sends through here.
     */
    private void publishMessage(PubSubMessageType messageType, MessageProto.ContentType contentType, byte[] messageData) {
        if (messagePublisher == null) {
            logger.error("message cannot be published without starting the MessagePublisher");
            return;
        }
        messagePublisher.publishMessage(messageType, contentType, messageData);
    }

    public void stopPublisher() {
        if (messagePublisher != null) {
            logger.info("trying to shutdown message publisher");
            messagePublisher.stopPublisher();
            messagePublisher = null;
        }
    }

    /**
     * Builds the status from the given values, which can include a null failureReason, and
     * delivers it on two paths that do not depend on each other.
     */
    public void publishImportStatusMessage(ImportStatus importStatus, String failureReason) {
        /* Publish event to local event bus */
        ConfigImportStatus configImportStatus = new ConfigImportStatus();
        configImportStatus.setImportStatus(importStatus);
        configImportStatus.setFailureReason(failureReason);
        // The local post comes before serialization, so local delivery still happens if
        // serialization or peer publishing fails.
        ngfwEventBus.post(configImportStatus);

        /* Publish event to the peer node */
        try {
            String eventData = JsonUtils.serializeToJsonStr(configImportStatus);
            // getBytes() encodes the JSON with the platform default charset.
            publishMessage(PubSubMessageType.IMPORT_STATUS, MessageProto.ContentType.JSON, eventData.getBytes());
        } catch (NGFWApplicationException e) {
            // A serialization failure is only logged at info level with its cause and is not
            // rethrown, so callers never see it.
            logger.info("unable to publish a message - " + e.getCause());
        }
    }
}
