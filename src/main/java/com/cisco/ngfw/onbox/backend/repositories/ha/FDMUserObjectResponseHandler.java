/*
 * Handles USER_OBJECT_SYNC requests, the request sent by
 * HAMessagingClientRepository.getRequestedUserFromPeer. It reads a User from the request's JSON
 * data and finds the local user with the same name and identity source id, creating one when none
 * exists. It aligns that user's role with the requested one and replies with the user as JSON
 * under a SUCCESS code. A null request, unreadable data or a null decoded user return null instead
 * of a reply.
 */
package com.cisco.ngfw.onbox.backend.repositories.ha;

import com.cisco.ngfw.onbox.backend.repositories.HAStatusRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.UserRepository;
import com.cisco.ngfw.onbox.messaging.handlers.MessageHandler;
import com.cisco.ngfw.onbox.messaging.models.messaging.MessageType;
import com.cisco.ngfw.onbox.messaging.models.messaging.ResponseStatus;
import com.cisco.ngfw.onbox.messaging.models.proto.MessageProto;
import com.cisco.ngfw.onbox.models.User;
import com.cisco.ngfw.onbox.models.UserServiceType;
import com.cisco.ngfw.onbox.ngfw.utils.ObjectMapperFactory;
import com.cisco.ngfw.onbox.utils.UserUtils;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.protobuf.ByteString;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("FDMUserObjectResponseHandler")
public class FDMUserObjectResponseHandler extends MessageHandler {

    @Autowired
    HAStatusRepository haStatusRepository;

    @Autowired
    public UserRepository userRepository;

    RepositoryParam repositoryParam;

    ObjectMapper mapper = ObjectMapperFactory.getInstance();

    private static Logger logger  = LoggerFactory.getLogger(FDMUserObjectResponseHandler.class);

    public FDMUserObjectResponseHandler(){
        this.repositoryParam = new RepositoryParam().userName("system-user");
    }

    public String getMessageType() {
        return MessageType.USER_OBJECT_SYNC.toString();
    }

    public MessageProto.Message handleMessage(MessageProto.Message requestMessage)
            throws JsonProcessingException {

        User responseUser = null;
        List<User> userList = new ArrayList<>();
        if(requestMessage == null){
            logger.error("Requested user data without information..skipping");
            return null;
        }

        User requestedUser;
        try {
            // The payload is decoded with the platform default charset, and an IOException from
            // parsing is logged and turned into a null return.
            requestedUser = mapper.readValue(new String(requestMessage.getData().toByteArray()), User.class);
        } catch (IOException e) {
            logger.error("Requested user data could not be read..skipping", e);
            return null;
        }
        if (requestedUser == null) {
            logger.error("Requested user data without information..skipping");
            return null;
        }
        // Both name and identity source id are required for lookup; without either, the reply is a
        // serialized empty User and nothing is created or changed.
        if(requestedUser.getName() != null && requestedUser.getIdentitySourceId() != null) {
            // orElseGet runs the create only when the lookup returns null; a new user gets the
            // requested name, identity source id and role, with MGMT as its single service type.
            User dbUser = Optional.ofNullable(userRepository
                    .getObjectByNameAndIdentitySourceId(requestedUser.getName(), requestedUser.getIdentitySourceId(), repositoryParam))
                    .orElseGet(() -> userRepository.create(UserUtils.newUserBuilder()
                            .withName(requestedUser.getName())
                            .withIdentitySourceId(requestedUser.getIdentitySourceId())
                            .withUserRole(requestedUser.getUserRole())
                            .withServiceTypes(new UserServiceType[]{UserServiceType.MGMT})
                            .build(), repositoryParam));


            // A blank or null requested role never overwrites the stored one. Example: stored role
            // A and requested role B gives an update to B, while stored A and requested blank
            // keeps A. A just-created user already has the requested role, so equals holds and no
            // second write happens.
            if (StringUtils.isNotBlank(requestedUser.getUserRole())
                && !StringUtils.equals(dbUser.getUserRole(), requestedUser.getUserRole())) {
                dbUser.setUserRole(requestedUser.getUserRole());
                dbUser = userRepository.update(dbUser, repositoryParam);
            }
            // The reply uses the object returned by the repository, so it reflects what create or
            // update stored.
            responseUser = dbUser;
        } else {
            responseUser = new User();
        }
        String response = mapper.writeValueAsString(responseUser);
        MessageProto.Message.Builder messageBuilder = MessageProto.Message.newBuilder();

        messageBuilder.setMessageId(requestMessage.getMessageId()); //set same message ID as the request
        messageBuilder.setMessageType(MessageType.USER_OBJECT_SYNC.toString());
        messageBuilder.setContentType(MessageProto.ContentType.JSON);
        // use the same version as the request
        messageBuilder.setVersion(requestMessage.getVersion());
        messageBuilder.setData(ByteString.copyFrom(response.getBytes()));
        // SUCCESS is sent even for the empty-user reply.
        messageBuilder.setError(MessageProto.Error
                .newBuilder().setErrorCode(ResponseStatus.SUCCESS.toString()).build());
        return messageBuilder.build();
    }
}
