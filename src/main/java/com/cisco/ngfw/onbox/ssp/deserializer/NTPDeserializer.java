/*
 * Converts an SSP date-time service payload into the NTP model. deserializeWithType binds the
 * stream to DateTimeSvc and rejects a missing or empty commDateTime list. From the first entry it
 * copies the description, an enabled flag and each NTP provider's name, in list order.
 */
package com.cisco.ngfw.onbox.ssp.deserializer;

import com.cisco.ngfw.onbox.exceptions.SSPCommunicationException;
import com.cisco.ngfw.onbox.models.NTP;
import com.cisco.ngfw.onbox.ssp.converter.SSPObjectMapper;
import com.cisco.ngfw.onbox.ssp.models.CommDateTime;
import com.cisco.ngfw.onbox.ssp.models.CommNtpProvider;
import com.cisco.ngfw.onbox.ssp.models.DateTimeSvc;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.jsontype.TypeDeserializer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class NTPDeserializer extends JsonDeserializer<NTP> {

    @Autowired
    SSPObjectMapper sspObjectMapper;

    @Override
    public NTP deserialize(JsonParser p, DeserializationContext ctxt) throws IOException, JsonProcessingException {
        return null;
    }

    @Override
    public NTP deserializeWithType(JsonParser p, DeserializationContext ctxt, TypeDeserializer typeDeserializer)
            throws IOException {
        DateTimeSvc dateTimeSvc = sspObjectMapper.readValue(p, DateTimeSvc.class);
        // This guard protects the get(0) below; the failure is reported with error code 0.
        if(dateTimeSvc.getCommDateTime() == null || dateTimeSvc.getCommDateTime().size() == 0){
            throw new SSPCommunicationException("Missing commDateTime in response", 0);
        }
        CommDateTime commDateTime = dateTimeSvc.getCommDateTime().get(0);
        List<CommNtpProvider> commNtpProviderList= commDateTime.getCommNtpProvider();
        CommNtpProvider nextNtpProvider;
        NTP ntpEntity = new NTP();
        // The server list is sized to the provider count. The provider list must be non-null,
        // because size() is called on it.
        ntpEntity.setNtpServers(new ArrayList<String>(commNtpProviderList.size()));
        ntpEntity.setDescription(commDateTime.getDescr());
        // The flag is true unless the admin state is exactly "disabled", so "enabled" or
        // "Disabled" both give true. A null admin state throws NullPointerException.
        ntpEntity.setEnabled(!commDateTime.getAdminState().equals("disabled"));
        // Copies each provider name in order; duplicate names are kept.
        for(Iterator<CommNtpProvider> commNtpProviderIterator = commNtpProviderList.iterator(); commNtpProviderIterator.hasNext();){
            nextNtpProvider = commNtpProviderIterator.next();
            ntpEntity.getNtpServers().add(nextNtpProvider.getName());
        }
        return ntpEntity;
    }
}
