/*
 * Builds the User model from an SSP AAA user payload. deserializeWithType binds the stream to
 * UserWrapper and requires at least one aaaUser entry. It copies only the first user's name; both
 * password fields are filled from an empty string rather than from the payload.
 */
package com.cisco.ngfw.onbox.ssp.deserializer;

import com.cisco.ngfw.onbox.exceptions.SSPCommunicationException;
import com.cisco.ngfw.onbox.models.EncryptedString;
import com.cisco.ngfw.onbox.models.User;
import com.cisco.ngfw.onbox.ssp.converter.SSPObjectMapper;
import com.cisco.ngfw.onbox.ssp.models.AAAUser;
import com.cisco.ngfw.onbox.ssp.models.UserWrapper;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.jsontype.TypeDeserializer;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class UserDeserializer extends JsonDeserializer<User> {

    @Autowired
    SSPObjectMapper sspObjectMapper;

    @Override
    public User deserialize(JsonParser p, DeserializationContext ctxt) throws IOException, JsonProcessingException {
        return null;
    }

    @Override
    public User deserializeWithType(JsonParser p, DeserializationContext ctxt, TypeDeserializer typeDeserializer)
            throws IOException {
        UserWrapper userWrapper = sspObjectMapper.readValue(p, UserWrapper.class);
        User onboxUser;
        // This guard protects the get(0) below; a null or empty list fails with error code 0.
        if(userWrapper.getAaaUser()==null || userWrapper.getAaaUser().size()==0){
            throw new SSPCommunicationException("Missing aaaUser in response", 0);
        }
        // Only the first user is converted; any further entries are ignored.
        AAAUser aaaUser = userWrapper.getAaaUser().get(0);
        onboxUser = new User();
        onboxUser.setName(aaaUser.getName());
        // The payload supplies no password, so both fields hold EncryptedString instances rather
        // than null.
        onboxUser.setPassword(new EncryptedString(""));
        onboxUser.setNewPassword(new EncryptedString(""));
        return onboxUser;
    }
}
