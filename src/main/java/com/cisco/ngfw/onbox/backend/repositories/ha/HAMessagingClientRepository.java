/*
 * Connects this node, as a client, to the messaging server of its HA peer and sends synchronous
 * requests to it. startMessagingClient picks the peer's tap address, which is the opposite of this
 * node's role. It creates a fresh client, registers it on the event bus and connects.
 * stopMessagingClient disconnects the client and clears it. The two query methods send
 * FDM_DEVICE_CONFIG and USER_OBJECT_SYNC, which the response handlers in this package answer, and
 * parse the JSON reply. Each returns null when no client exists, when no reply arrives, or on any
 * exception.
 */
package com.cisco.ngfw.onbox.backend.repositories.ha;

import com.cisco.ngfw.onbox.backend.repositories.HAStatusRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.messaging.api.MessagingClient;
import com.cisco.ngfw.onbox.messaging.client.NGFWMessagingClient;
import com.cisco.ngfw.onbox.messaging.models.messaging.FDMConfigStatus;
import com.cisco.ngfw.onbox.messaging.models.messaging.MessageType;
import com.cisco.ngfw.onbox.messaging.models.proto.MessageProto;
import com.cisco.ngfw.onbox.models.User;
import com.cisco.ngfw.onbox.models.ha.HANodeState;
import com.cisco.ngfw.onbox.models.ha.HAStatus;
import com.cisco.ngfw.onbox.ngfweventbus.NGFWEventBus;
import com.cisco.ngfw.onbox.utils.JsonUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;

public class HAMessagingClientRepository {

    @Autowired
    HAStatusRepository haStatusRepository;

    private final RepositoryParam param = new RepositoryParam().userName("system-user");

    MessagingClient messagingClient;


    @Value("${ha.messaging.portNo}")
    private int serverPortNo;

    @Value("${ha.messaging.numberOfThreads}")
    private int numberOfThreads;

    @Value("${ha.messaging.tapInterfaceIpPrimary}")
    private String tapInterfaceIpPrimary;

    @Value("${ha.messaging.tapInterfaceIpSecondary}")
    private String tapInterfaceIpSecondary;

    @Value("${ha.messaging.highwatermark}")
    private int highWaterMark;

    @Autowired
    private NGFWEventBus ngfwEventBus;

    private static Logger logger = LoggerFactory.getLogger(HAMessagingClientRepository.class);

    /**
     * Returns silently for a missing status or a SINGLE_NODE node. A role other than primary or
     * secondary leaves the address null, so no client is created and later queries return null.
     */
    public void startMessagingClient() {

        HAStatus haStatus = haStatusRepository.getEntity(null,param);
        if(haStatus == null || haStatus.getNodeState() == HANodeState.SINGLE_NODE){
            return;
        }

        String ipAddress = null;

        switch (haStatus.getNodeRole()){
            case HA_PRIMARY:
                ipAddress = tapInterfaceIpSecondary;
                break;
            case HA_SECONDARY:
                ipAddress = tapInterfaceIpPrimary;
                break;
        }

        if(ipAddress != null) {
            logger.info("trying to connect messaging client to the peer with ip : " + ipAddress);
            messagingClient = NGFWMessagingClient.getNewInstance();
            // Registration happens before connect, so the client is on the bus as soon as it
            // exists.
            ngfwEventBus.register(messagingClient);
            messagingClient.connect(ipAddress, serverPortNo, highWaterMark);
        }

    }

    /**
     * The null check makes repeated calls harmless; after clearing, both queries return null until
     * the client is started again.
     */
    public void stopMessagingClient(){
        if(messagingClient != null){
            messagingClient.disconnect();
            messagingClient = null;
        }
    }

    /**
     * Sends no payload, since the peer handler builds its reply from local state alone.
     */
    public FDMConfigStatus queryPeerFDMConfigStatus(){

        FDMConfigStatus fdmConfigStatus = null;
        try {
            if(messagingClient == null) {
                logger.error("messaging client is not connected to the messaging server, hence cannot query the peer FDM Config");
                return null;
            }

            //trigger request to query peer FDM config status
            MessageProto.Message responseMessage = messagingClient.sendSyncRequest
                    (MessageType.FDM_DEVICE_CONFIG, MessageProto.ContentType.JSON, null, 5000);

            if(responseMessage == null) {
                logger.error("no response received from the peer, response timeout ???");
                return null;
            }

            // The payload is decoded with the platform default charset; a parse failure falls into
            // the catch and leaves the result null.
            String responseData = new String(responseMessage.getData().toByteArray());
            fdmConfigStatus =
                    JsonUtils.deserializeToJsonObject(responseData, FDMConfigStatus.class);

        } catch(Exception e) {
            logger.error("failed to query peer FDM Config status - " ,e);
        }

        if(fdmConfigStatus != null) {
            logger.info("peer node FDM Config Status : { deploymentChecksum : " +
                    fdmConfigStatus.getDeploymentChecksum() +
                    ", isImportGoingOn : " + fdmConfigStatus.isHAImportInProgress() + " }");
        }
        return fdmConfigStatus;

    }

    /**
     * requestedUser must not be null, because its name is read before the try block and an
     * exception there is not caught.
     */
    public User getRequestedUserFromPeer(User requestedUser){
        User user = null;
        logger.info("Attempting to get the user object for " + requestedUser.getName() + " from the peer");
        try {
            if (messagingClient == null) {
                logger.error("messaging client is not connected to the messaging server, hence cannot query the peer FDM Config");
                return null;
            }

            // The peer looks up or creates the user only when name and identity source id are both
            // set; otherwise it answers with an empty User, which is returned here as a non-null
            // object.
            byte[] data = JsonUtils.serializeToJsonStr(requestedUser).getBytes();

            //trigger request to fetch the user object from the peer
            MessageProto.Message responseMessage = messagingClient.sendSyncRequest
                    (MessageType.USER_OBJECT_SYNC, MessageProto.ContentType.JSON, data, 5000);

            if (responseMessage == null) {
                logger.error("no response received from the peer, response timeout ???");
                return null;
            }

            String responseData = new String(responseMessage.getData().toByteArray());
            user =
                    JsonUtils.deserializeToJsonObject(responseData, User.class);

        } catch(Exception e){
            logger.error("failed to get user object from the active node - ", e);
        }

        if(user != null) {
            logger.info("Successfully received user data from active node");
        }
        return user;
    }
}
