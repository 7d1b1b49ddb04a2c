/*
 * Extracts the chassis serial number from an SSP chassis payload. deserialize binds the stream to
 * SSPChassis and copies the serial of the first equipmentChassis entry into a new SerialNumber.
 * deserializeWithType builds nothing.
 */
package com.cisco.ngfw.onbox.ssp.deserializer;

import com.cisco.ngfw.onbox.models.SerialNumber;
import com.cisco.ngfw.onbox.ssp.converter.SSPObjectMapper;
import com.cisco.ngfw.onbox.ssp.models.EquipmentChassis;
import com.cisco.ngfw.onbox.ssp.models.SSPChassis;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.jsontype.TypeDeserializer;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SerialNumberDeserializer extends JsonDeserializer<SerialNumber> {

    @Autowired
    SSPObjectMapper sspObjectMapper;

    @Override
    public SerialNumber deserialize(JsonParser p, DeserializationContext ctxt) throws IOException, JsonProcessingException {


        SSPChassis sspChassis = sspObjectMapper.readValue(p, SSPChassis.class);

        SerialNumber chassis = new SerialNumber();
        // The chassis list must be present and non-empty; otherwise NullPointerException or
        // IndexOutOfBoundsException escapes. Any chassis after the first is ignored.
        chassis.setSerial(sspChassis.getEquipmentChassis().get(0).getSerial());
        return chassis;
    }

    @Override
    public SerialNumber deserializeWithType(JsonParser p,
                                            DeserializationContext ctxt, TypeDeserializer typeDeserializer) throws IOException {
        return null;
    }
}
