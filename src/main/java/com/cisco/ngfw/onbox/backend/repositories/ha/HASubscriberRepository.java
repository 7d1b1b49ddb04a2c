/*
 * Receives import status messages published by the HA peer and reposts them on the local event
 * bus. startSubscriber reads the HA status, skips a missing or SINGLE_NODE status, and connects a
 * MessageSubscriber to the peer's tap interface IP on the pubsub port: a primary uses the
 * secondary IP and a secondary uses the primary IP. This class is passed as the MessagingEvent
 * callback, so incoming messages come back through handleEvent. handleEvent turns IMPORT_STATUS
 * JSON into a ConfigImportStatus, the same type HAPublisherRepository posts locally.
 */
package com.cisco.ngfw.onbox.backend.repositories.ha;

import com.cisco.ngfw.onbox.backend.repositories.HAStatusRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.messaging.models.pubsub.ConfigImportStatus;
import com.cisco.ngfw.onbox.messaging.models.pubsub.PubSubMessageType;
import com.cisco.ngfw.onbox.messaging.pubsub.MessageSubscriber;
import com.cisco.ngfw.onbox.messaging.pubsub.MessagingEvent;
import com.cisco.ngfw.onbox.models.ha.HANodeState;
import com.cisco.ngfw.onbox.models.ha.HAStatus;
import com.cisco.ngfw.onbox.ngfweventbus.NGFWEventBus;
import com.cisco.ngfw.onbox.utils.JsonUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;

public class HASubscriberRepository implements MessagingEvent {
    @Autowired
    HAStatusRepository                       haStatusRepository;
    @Autowired
    NGFWEventBus                             ngfwEventBus;

    @SuppressWarnings("unchecked")
    private final RepositoryParam            param        = new RepositoryParam().userName("system-user")
            .forceOperation(true);

    private MessageSubscriber                messageSubscriber;

    @Value("${ha.pubsub.portNo}")
    private int                              subscriberPortNo;

    @Value("${ha.messaging.tapInterfaceIpPrimary}")
    private String                           tapInterfaceIpPrimary;

    @Value("${ha.messaging.tapInterfaceIpSecondary}")
    private String                           tapInterfaceIpSecondary;

    private static Logger                    logger       = LoggerFactory.getLogger(HASubscriberRepository.class);

    public void startSubscriber() {
        HAStatus haStatus = haStatusRepository.getEntity(null, param);
        if (haStatus == null || haStatus.getNodeState() == HANodeState.SINGLE_NODE) {
            logger.info("skipping message subscriber start as node state is SINGLE");
            return;
        }
       
        // Passes this object as the callback, so messages the subscriber receives are delivered to
        // handleEvent.
        messageSubscriber = new MessageSubscriber(this);
        String ipAddress = null;
        switch (haStatus.getNodeRole()) {
        case HA_PRIMARY:
            // The subscriber dials the peer's IP, which is where that peer's HAPublisherRepository
            // binds its publisher.
            ipAddress = tapInterfaceIpSecondary;
            break;
        case HA_SECONDARY:
            ipAddress = tapInterfaceIpPrimary;
            break;
        default:
            break;
        }
        // An unrecognised role leaves ipAddress null, so the subscriber is created but never
        // subscribed or started; stopSubscriber will still stop it.
        if (ipAddress != null) {
            logger.info("starting message subscriber on ip : " + ipAddress);
            // Only IMPORT_STATUS is subscribed to. It is queued before the subscriber starts, so
            // the subscriber thread applies it before its first receive.
            messageSubscriber.subscribeEvent(PubSubMessageType.IMPORT_STATUS.toString());
            messageSubscriber.startSubcriber(ipAddress, subscriberPortNo);
        }
    }

    public void stopSubscriber() {
        if (messageSubscriber != null) {
            logger.info("trying to shutdown message subscriber");
            messageSubscriber.stopSubscriber();
            messageSubscriber = null;
        }
    }

    @Override
    public void handleEvent(String messageType, String messageData) {
        // The incoming type string is mapped back to the enum before dispatch.
        switch (PubSubMessageType.get(messageType)) {
        case IMPORT_STATUS:
            try {
                // A parse failure is logged with its cause and the message is dropped without
                // posting anything.
                ConfigImportStatus configImportStatus = JsonUtils.deserializeToJsonObject(messageData,
                        ConfigImportStatus.class);
                ngfwEventBus.post(configImportStatus);
            } catch (NGFWApplicationException e) {
                logger.error("subscriber is unable to parse the published message - " + e.getCause());
            }
            break;
        // Types other than IMPORT_STATUS are only logged and never reach the event bus.
        default:
            logger.info("no matching message type, cannot publish the message");
            break;
        }
    }

}
