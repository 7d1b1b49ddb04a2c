/*
 * Connects a messaging client to the HA peer node and uses it for a synchronous query of the
 * peer's FDM config status. startMessagingClient reads the HA status and, unless it is absent or
 * SINGLE_NODE, picks the peer's tap interface IP by role: a primary dials the secondary IP and a
 * secondary dials the primary IP. It then creates a client, registers it on the event bus and
 * connects. queryPeerFDMConfigStatus needs that client field to be set, and stopMessagingClient
 * disconnects and clears it, so a later query returns null.
 */
package com.cisco.ngfw.onbox.backend.repositories.ha;

import com.cisco.ngfw.onbox.backend.repositories.HAStatusRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.messaging.api.MessagingClient;
import com.cisco.ngfw.onbox.messaging.client.NGFWMessagingClient;
import com.cisco.ngfw.onbox.messaging.models.messaging.FDMConfigStatus;
import com.cisco.ngfw.onbox.messaging.models.messaging.MessageType;
import com.cisco.ngfw.onbox.messaging.models.proto.MessageProto;
import com.cisco.ngfw.onbox.models.ha.HANodeState;
import com.cisco.ngfw.onbox.models.ha.HAStatus;
import com.cisco.ngfw.onbox.ngfweventbus.NGFWEventBus;
import com.cisco.ngfw.onbox.utils.JsonUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;

/**
 * SpringBoot Repository of HA Messaging Client.
 */
public class HAMessagingClientRepository {

    @Autowired
    HAStatusRepository haStatusRepository;

    /**
     * System-user parameter used for the HA status lookup in startMessagingClient; unlike the
     * server, publisher and subscriber repositories it does not set forceOperation.
     */
    @SuppressWarnings("unchecked")
    private final RepositoryParam param        = new RepositoryParam().userName("system-user");

    /**
     * Holds the current client; it is null before a successful start, on a single node, for an
     * unrecognised role and after stop.
     */
    MessagingClient               messagingClient;

    @Value("${ha.messaging.portNo}")
    private int                   serverPortNo;

    @Value("${ha.messaging.numberOfThreads}")
    private int                   numberOfThreads;

    @Value("${ha.messaging.tapInterfaceIpPrimary}")
    private String                tapInterfaceIpPrimary;

    @Value("${ha.messaging.tapInterfaceIpSecondary}")
    private String                tapInterfaceIpSecondary;

    @Autowired
    private NGFWEventBus          ngfwEventBus;

    private static Logger         logger               = LoggerFactory.getLogger(HAMessagingClientRepository.class);

    public void startMessagingClient() {
        HAStatus haStatus = haStatusRepository.getEntity(null, param);
        // A missing status or a SINGLE_NODE state leaves everything untouched, so no client is
        // created.
        if (haStatus != null && haStatus.getNodeState() != HANodeState.SINGLE_NODE) {
            String ipAddress = null;
            switch (haStatus.getNodeRole()) {
            case HA_PRIMARY:
                ipAddress = tapInterfaceIpSecondary;
                break;
            case HA_SECONDARY:
                ipAddress = tapInterfaceIpPrimary;
                break;
            // Any other role leaves ipAddress null, so no client is created or connected.
            default:
                break;
            }
            if (ipAddress != null) {
                logger.info("trying to connect messaging client to the peer with ip : " + ipAddress);
                messagingClient = NGFWMessagingClient.getNewInstance();
                // The new client is registered on the event bus before connect is called.
                ngfwEventBus.register(messagingClient);
                messagingClient.connect(ipAddress, serverPortNo);
            }
        }
    }

    public void stopMessagingClient() {
        if (messagingClient != null) {
            messagingClient.disconnect();
            messagingClient = null;
        }
    }
    
    /**
     * Query peer node to get the FDM Config status.
     * @return null if a Query to peer node failed.
     */
    public FDMConfigStatus queryPeerFDMConfigStatus() {
        FDMConfigStatus fdmConfigStatus = null;
        try {
            if (messagingClient == null) {
                logger.error("messaging client is not connected to the messaging server, hence cannot query the peer FDM Config");
                return null;
            }
            // Sends an FDM_DEVICE_CONFIG request with no payload and JSON content type, passing
            // 5000 as the wait limit to sendSyncRequest; a null reply yields null.
            MessageProto.Message responseMessage = messagingClient.sendSyncRequest(MessageType.FDM_DEVICE_CONFIG, MessageProto.ContentType.JSON, null, 5000);
            if (responseMessage == null) {
                return null;
            }
            // new String(byte[]) decodes the reply bytes with the platform default charset before
            // the JSON parse.
            String responseData = new String(responseMessage.getData().toByteArray());
            fdmConfigStatus = (FDMConfigStatus) JsonUtils.deserializeToJsonObject(responseData, FDMConfigStatus.class);
        } catch (Exception e) {
            logger.error("failed to query peer FDM Config status - ", e);
        }
        if (fdmConfigStatus != null){
            logger.info("peer node FDM Config Status : { deploymentChecksum : " + fdmConfigStatus.getDeploymentChecksum() + 
                    ", isImportGoingOn : " + fdmConfigStatus.isHAImportInProgress() + " }");
        }
        return fdmConfigStatus;
    }

}
