/*
 * Turns DeviceLogSettings into the chassis syslog configuration and writes it as JSON.
 * serializeWithType reads the current chassis JSON from DeviceLogSettingsService. It builds an
 * SSPSyslog holding one CommSyslogPlatform with only a severity set, turns that into a tree with
 * the inherited sspObjectMapper, and merges the tree into the chassis JSON with mergeTrees at the
 * level the service supplies. The whole merged chassis tree is written, not just the new severity,
 * so every other chassis setting passes through unchanged.
 */
package com.cisco.ngfw.onbox.ssp.serializer;

import com.cisco.ngfw.onbox.models.devicesettings.DeviceLogSettings;
import com.cisco.ngfw.onbox.ssp.models.CommSyslogPlatform;
import com.cisco.ngfw.onbox.ssp.models.SSPSyslog;
import com.cisco.ngfw.onbox.ssp.models.enums.SSPPlatformSyslogLogLevel;
import com.cisco.ngfw.onbox.ssp.service.DeviceLogSettingsService;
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
public class DeviceLogSettingsSerializer extends NGFWJsonSerializer<DeviceLogSettings> {

    @Autowired
    DeviceLogSettingsService deviceLogSettingsService;

    @Override
    public void serialize(DeviceLogSettings value, JsonGenerator gen, SerializerProvider serializers)
            throws IOException, JsonProcessingException {
    }

    @Override
    public void serializeWithType(DeviceLogSettings value, JsonGenerator gen, SerializerProvider serializers,
            TypeSerializer typeSer) throws IOException {
        JsonNode originalJson = deviceLogSettingsService.getJsonNodeFromChassis();
        SSPSyslog sspSyslog = new SSPSyslog();
        sspSyslog.setCommSyslogPlatform(new ArrayList<>(1));
        CommSyslogPlatform commSyslogPlatform = new CommSyslogPlatform();
        sspSyslog.getCommSyslogPlatform().add(commSyslogPlatform);

        String severity;
        // The configured platform level is sent only when both device logging and data logging are
        // on. A null filter or data-logging object here ends in a NullPointerException.
        if (value.getDeviceLoggingEnabled() && value.getSyslogServerLogFilter().getDataLogging().getLoggingEnabled()) {
            severity = SSPPlatformSyslogLogLevel
                    .getSSPPlatformSyslogLogLevel(value.getSyslogServerLogFilter().getDataLogging()
                            .getPlatformLogLevel())
                    .toString();
            commSyslogPlatform.setSeverity(severity);
        } else {
            // When either switch is off, the emergencies level is written, so the platform entry
            // always carries a severity.
            severity = SSPPlatformSyslogLogLevel.emergencies.toString();
            commSyslogPlatform.setSeverity(severity);
        }
        JsonNode updatingJson = sspObjectMapper.convertValue(sspSyslog, JsonNode.class);
        // mergeTrees edits originalJson in place and returns it. A key missing from the chassis
        // tree above the merge level raises ApplicationException instead of being added.
        JsonNode mergedJson = mergeTrees(originalJson, updatingJson, deviceLogSettingsService.getSSPConfigMergeLevel());
        gen.writeObject(mergedJson);
    }
}
