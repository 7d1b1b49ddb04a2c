/*
 * Starts and stops a message publisher for an HA pair, and publishes config import status through
 * it. startPublisher reads the HA status and returns early for a missing status or a SINGLE_NODE
 * node. Otherwise it binds the publisher to this node's own tap interface address, picked by role.
 * The publisher reference is the shared state: publishImportStatusMessage always posts the status
 * on the local event bus, but its JSON copy reaches the publisher only after startPublisher has
 * set that reference and before stopPublisher clears it.
 */
package com.cisco.ngfw.onbox.backend.repositories.ha;

import com.cisco.ngfw.onbox.backend.repositories.HAStatusRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.messaging.models.proto.MessageProto;
import com.cisco.ngfw.onbox.messaging.models.pubsub.ConfigImportStatus;
import com.cisco.ngfw.onbox.messaging.models.pubsub.ImportStatus;
import com.cisco.ngfw.onbox.messaging.models.pubsub.PubSubMessageType;
import com.cisco.ngfw.onbox.messaging.pubsub.MsgPublisher;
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
    HAStatusRepository haStatusRepository;

    @Autowired
    NGFWEventBus ngfwEventBus;

    /**
     * Fixed system-user parameters with forced operation, used for every HA status lookup made
     * here.
     */
    private final RepositoryParam param = new RepositoryParam().userName("system-user").forceOperation(true);

    private MsgPublisher messagePublisher;

    @Value("${ha.pubsub.portNo}")
    private int publisherPortNo;

    @Value("${ha.messaging.tapInterfaceIpPrimary}")
    private String tapInterfaceIpPrimary;

    @Value("${ha.messaging.tapInterfaceIpSecondary}")
    private String tapInterfaceIpSecondary;

    private static Logger logger = LoggerFactory.getLogger(HAPublisherRepository.class);

    /**
     * Primary binds the primary address and secondary the secondary one, the same choice
     * HAMessagingServerRepository makes, while the peer's client connects to the opposite address.
     */
    public void startPublisher() {

        HAStatus haStatus = haStatusRepository.getEntity(null,param);
        if(haStatus == null || haStatus.getNodeState() == HANodeState.SINGLE_NODE){
            logger.info("skipping message publisher start as node state is SINGLE");
            return;
        }

        messagePublisher = new MsgPublisher();

        String ipAddress = null;

        switch (haStatus.getNodeRole()){
            case HA_PRIMARY:
                ipAddress = tapInterfaceIpPrimary;
                break;
            case HA_SECONDARY:
                ipAddress = tapInterfaceIpSecondary;
                break;
        }

        if(ipAddress != null) {
            logger.info("starting message publisher on ip : " + ipAddress);
            messagePublisher.startPublisher(ipAddress, publisherPortNo);
        }

    }

    /**
     * Only checks that the reference is set; with no publisher, the message is dropped and just an
     * error is logged.
     */
    private void publishMessage(PubSubMessageType messageType,
                        MessageProto.ContentType contentType,
                        byte[] messageData) {
        if(messagePublisher == null) {
            logger.error("message cannot be published without starting the MessagePublisher");
        } else {
            messagePublisher.publishMessage(messageType, contentType, messageData);
        }
    }

    /**
     * The null check makes repeated calls harmless, and clearing the field lets a later
     * startPublisher create a fresh publisher.
     */
    public void stopPublisher(){
        if(messagePublisher != null){
            logger.info("trying to shutdown message publisher");
            messagePublisher.stopPublisher();
            messagePublisher = null;
        }
    }

    public void publishImportStatusMessage(ImportStatus importStatus, String failureReason) {
        ConfigImportStatus configImportStatus = new ConfigImportStatus();

        configImportStatus.setImportStatus(importStatus);
        configImportStatus.setFailureReason(failureReason);

        // The local event is posted before the publisher check, so in-process subscribers see the
        // status even on a single node.
        ngfwEventBus.post(configImportStatus);

        String eventData = JsonUtils.serializeToJsonStr(configImportStatus);
        // getBytes uses the platform default charset.
        publishMessage(PubSubMessageType.IMPORT_STATUS, MessageProto.ContentType.JSON, eventData.getBytes());
    }

}
