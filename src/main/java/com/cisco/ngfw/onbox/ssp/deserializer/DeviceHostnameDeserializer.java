package com.cisco.ngfw.onbox.ssp.deserializer;

import com.cisco.ngfw.onbox.exceptions.SSPCommunicationException;
import com.cisco.ngfw.onbox.models.devicesetting.DeviceHostname;
import com.cisco.ngfw.onbox.ssp.converter.SSPObjectMapper;
import com.cisco.ngfw.onbox.ssp.models.Hostname;
import com.cisco.ngfw.onbox.ssp.models.SmSystem;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.jsontype.TypeDeserializer;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Deserializer that map SSP Hostname model to DeviceHostname model.
 */
@Component
public class DeviceHostnameDeserializer extends JsonDeserializer<DeviceHostname> {

    @Autowired
    SSPObjectMapper sspObjectMapper;

    @Override
    public DeviceHostname deserialize(JsonParser p, DeserializationContext ctxt) throws IOException, JsonProcessingException {
        // Returns null on purpose; only the typed path below builds a DeviceHostname.
        return null;
    }

    @Override
    public DeviceHostname deserializeWithType(JsonParser p, DeserializationContext ctxt, TypeDeserializer typeDeserializer) throws IOException {
        // object mapper is passed in json parser (just current object stream)
        Hostname hostnameSvc = sspObjectMapper.readValue(p, Hostname.class);

        if(hostnameSvc.getSmSystem() == null || hostnameSvc.getSmSystem().size() == 0) {
            // Status 0 is passed since the failure is in the payload, not an HTTP status code.
            throw new SSPCommunicationException("Missing smSystem in response", 0);
        }
        //NGFW will always have one (the first) smSystem available in mass GET response
        SmSystem smSystem = hostnameSvc.getSmSystem().get(0);
        String hostname = smSystem.getName(); // Mapping hostname field from SSP's data object to hostname entity object
        DeviceHostname deviceHostnameEntity = new DeviceHostname();
        deviceHostnameEntity.setHostname(hostname);

        return deviceHostnameEntity;

    }
}
