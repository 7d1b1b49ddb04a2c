/*
 * Listens, on one node of a high-availability pair, for configuration import status messages
 * published by the peer node and reposts each one on the local event bus. startSubscriber reads
 * the stored HA status and does nothing if there is none or the node runs alone. Otherwise it
 * picks the peer's tap interface address from the node role, connects on the configured port and
 * subscribes only to the import status type. Messages then come back through handleEvent, because
 * the class hands itself to MsgSubscriber as the callback. stopSubscriber shuts the subscriber
 * down and clears the field.
 */
package com.cisco.ngfw.onbox.backend.repositories.ha;

import com.cisco.ngfw.onbox.backend.repositories.HAStatusRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.messaging.models.pubsub.ConfigImportStatus;
import com.cisco.ngfw.onbox.messaging.models.pubsub.PubSubMessageType;
import com.cisco.ngfw.onbox.messaging.pubsub.MessagingEvent;
import com.cisco.ngfw.onbox.messaging.pubsub.MsgSubscriber;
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
    HAStatusRepository haStatusRepository;

    @Autowired
    NGFWEventBus ngfwEventBus;

    /**
     * Fixed parameters for the HA status read: the system user name with the operation forced.
     */
    private final RepositoryParam param = new RepositoryParam().userName("system-user").forceOperation(true);

    private MsgSubscriber msgSubscriber;

    @Value("${ha.pubsub.portNo}")
    private int subscriberPortNo;

    @Value("${ha.messaging.tapInterfaceIpPrimary}")
    private String tapInterfaceIpPrimary;

    @Value("${ha.messaging.tapInterfaceIpSecondary}")
    private String tapInterfaceIpSecondary;

    private static Logger logger = LoggerFactory.getLogger(HASubscriberRepository.class);

    public void startSubscriber(){
        HAStatus haStatus = haStatusRepository.getEntity(null, param);
        // A missing HA status is handled like a single node, so no subscriber is created.
        if ((haStatus == null) || (haStatus.getNodeState() == HANodeState.SINGLE_NODE)) {
            logger.info("skipping message subscriber start as node state is SINGLE");
            return;
        }
        // The subscriber is created before the role is checked, so with an unmatched role the
        // field is still set and stopSubscriber will call stop on it.
        msgSubscriber = new MsgSubscriber(this);
        String ipAddress = null;
        // Each node subscribes to its peer: a primary uses the secondary's address and a secondary
        // uses the primary's.
        switch (haStatus.getNodeRole()) {
            case HA_PRIMARY:
                ipAddress = tapInterfaceIpSecondary;
                break;
            case HA_SECONDARY:
                ipAddress = tapInterfaceIpPrimary;
                break;
            // Any other role leaves ipAddress null, and the subscriber is neither started nor
            // subscribed.
            default:
                break;
        }
        if (ipAddress != null) {
            logger.info("starting message subscriber on ip : " + ipAddress);
            msgSubscriber.startSubcriber(ipAddress, subscriberPortNo);
            msgSubscriber.subscribeEvent(PubSubMessageType.IMPORT_STATUS.toString());
        }
    }

    public void stopSubscriber() {
        if (msgSubscriber != null) {
            logger.info("trying to shutdown message subscriber");
            msgSubscriber.stopSubscriber();
            // Clearing the field turns a second stop call into a no-op.
            msgSubscriber = null;
        }
    }

    @Override
    public void handleEvent(String messageType, String messageData) {
        switch (PubSubMessageType.get(messageType)){
            case IMPORT_STATUS:
                // The JSON payload is turned into a ConfigImportStatus so local bus listeners
                // receive a typed object.
                ConfigImportStatus configImportStatus = (ConfigImportStatus)  JsonUtils.deserializeToJsonObject(messageData, ConfigImportStatus.class);
                ngfwEventBus.post(configImportStatus);
                break;
            default:
                logger.info("no matching message type, cannot publish the message");
                break;
        }
    }
}
