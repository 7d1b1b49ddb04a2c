/*
 * Turns the NTP model into the chassis date-time configuration and writes it as JSON.
 * serializeWithType fetches the current chassis tree from NTPService. It builds a DateTimeSvc with
 * one CommDateTime that holds the admin state, the description and one CommNtpProvider per server
 * hostname. It merges that tree into the chassis tree with mergeTrees at the service's merge level
 * and writes the result.
 */
package com.cisco.ngfw.onbox.ssp.serializer;

import com.cisco.ngfw.onbox.models.NTP;
import com.cisco.ngfw.onbox.ssp.models.CommDateTime;
import com.cisco.ngfw.onbox.ssp.models.CommNtpProvider;
import com.cisco.ngfw.onbox.ssp.models.DateTimeSvc;
import com.cisco.ngfw.onbox.ssp.service.NTPService;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.jsontype.TypeSerializer;

import java.io.IOException;
import java.util.ArrayList;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class NTPSerializer extends NGFWJsonSerializer<NTP> {

    @Autowired
    NTPService ntpService;

    @Override
    public void serialize(NTP value, JsonGenerator gen, SerializerProvider serializers)
            throws IOException, JsonProcessingException {

    }

    @Override
    public void serializeWithType(NTP value, JsonGenerator gen, SerializerProvider serializers, TypeSerializer typeSer)
            throws IOException {
        JsonNode originalJson = ntpService.getJsonNodeFromChassis();
        DateTimeSvc dateTimeSvc = new DateTimeSvc();
        dateTimeSvc.setCommDateTime(new ArrayList<>(1));
        CommDateTime commDateTime = new CommDateTime();
        dateTimeSvc.getCommDateTime().add(commDateTime);

        // The list is sized to the server count; an empty server list sends an empty provider
        // array.
        commDateTime.setCommNtpProvider(new ArrayList<>(value.getNtpServers().size()));
        commDateTime.setAdminState(value.isEnabled() ? "enabled" : "disabled");
        commDateTime.setDescr(value.getDescription());
        // Providers keep the order of getNtpServers, which matters if the provider array is merged
        // element by element.
        for (String hostname : value.getNtpServers()) {
            CommNtpProvider commNtpProvider = new CommNtpProvider();
            commNtpProvider.setName(hostname);
            commDateTime.getCommNtpProvider().add(commNtpProvider);
        }
        JsonNode updatingJson = sspObjectMapper.convertValue(dateTimeSvc, JsonNode.class);
        // If the provider array lies above the merge level, mergeTrees walks it element by element
        // and throws ApplicationException when its length differs from the chassis array. At or
        // below that level it replaces the chassis array outright.
        JsonNode mergedJson = mergeTrees(originalJson, updatingJson, ntpService.getSSPConfigMergeLevel());
        gen.writeObject(mergedJson);
    }
}
