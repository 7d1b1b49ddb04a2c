/*
 * Answers FDM_DEVICE_CONFIG requests from the HA peer with this node's config status, the request
 * that HAMessagingClientRepository.queryPeerFDMConfigStatus sends. The reply reports whether an HA
 * sync is in progress and, when none is, the deployment checksum. It is JSON inside a protobuf
 * message that echoes the request's id and version and always carries a SUCCESS error code.
 */
package com.cisco.ngfw.onbox.backend.repositories.ha;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.HAStatusRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.messaging.handlers.MessageHandler;
import com.cisco.ngfw.onbox.messaging.models.messaging.FDMConfigStatus;
import com.cisco.ngfw.onbox.messaging.models.messaging.MessageType;
import com.cisco.ngfw.onbox.messaging.models.messaging.ResponseStatus;
import com.cisco.ngfw.onbox.messaging.models.proto.MessageProto;
import com.cisco.ngfw.onbox.ngfw.utils.ObjectMapperFactory;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.protobuf.ByteString;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("FDMConfigResponseHandler")
public class FDMConfigResponseHandler extends MessageHandler {

    @Autowired
    HAStatusRepository haStatusRepository;

    @Autowired
    public ConfigurationEntityRepository configurationEntityRepository;

    RepositoryParam repositoryParam;

    ObjectMapper mapper = ObjectMapperFactory.getInstance();

    private static Logger logger  = LoggerFactory.getLogger(FDMConfigResponseHandler.class);

    public FDMConfigResponseHandler(){
        this.repositoryParam = new RepositoryParam().userName("system-user");
    }

    public String getMessageType() {
        return MessageType.FDM_DEVICE_CONFIG.toString();
    }

    /**
     * The request body is ignored; only its id and version are read.
     */
    public MessageProto.Message handleMessage(MessageProto.Message requestMessage)
            throws JsonProcessingException {

        FDMConfigStatus fdmConfig = new FDMConfigStatus();
        boolean haSyncStatus = haStatusRepository.getHASyncStatus();
        fdmConfig.setHAImportInProgress(haSyncStatus);

        // While a sync is in progress the checksum is sent as an empty string, so a reply never
        // pairs an in-progress flag with a current checksum.
        if(haSyncStatus){
            fdmConfig.setDeploymentChecksum("");
        } else {
            fdmConfig.setDeploymentChecksum(haStatusRepository.getDeploymentChecksum());
        }

        logger.info(" deploymentChecksum : " + fdmConfig.getDeploymentChecksum() +
                " - haSyncStatus : " + haSyncStatus);
        // A serialization failure propagates as JsonProcessingException and no reply message is
        // built.
        String response = mapper.writeValueAsString(fdmConfig);
        MessageProto.Message.Builder messageBuilder = MessageProto.Message.newBuilder();

        messageBuilder.setMessageId(requestMessage.getMessageId()); //set same message ID as the request
        messageBuilder.setMessageType(MessageType.FDM_DEVICE_CONFIG.toString());
        messageBuilder.setContentType(MessageProto.ContentType.JSON);
        // use the same version as the request
        messageBuilder.setVersion(requestMessage.getVersion());
        // getBytes uses the platform default charset, and the peer decodes the payload with new
        // String on the byte array.
        messageBuilder.setData(ByteString.copyFrom(response.getBytes()));
        messageBuilder.setError(MessageProto.Error
                .newBuilder().setErrorCode(ResponseStatus.SUCCESS.toString()).build());
        return messageBuilder.build();
    }
}
