/*
 * Turns an SSP syslog response into a DeviceLogSettings entity whose syslog filter has data
 * logging enabled, at a platform level mapped from the first commSyslogPlatform's severity. The
 * plain deserialize returns null, so the work happens in deserializeWithType, which reads the
 * whole SSPSyslog through the SSP object mapper and then builds the filter.
 */
package com.cisco.ngfw.onbox.ssp.deserializer;

import com.cisco.ngfw.onbox.exceptions.SSPCommunicationException;
import com.cisco.ngfw.onbox.models.devicesettings.DeviceLogSettings;
import com.cisco.ngfw.onbox.models.devicesettings.SyslogServerLogFilter;
import com.cisco.ngfw.onbox.ssp.converter.SSPObjectMapper;
import com.cisco.ngfw.onbox.ssp.models.CommSyslogPlatform;
import com.cisco.ngfw.onbox.ssp.models.SSPSyslog;
import com.cisco.ngfw.onbox.ssp.models.enums.SSPPlatformSyslogLogLevel;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.jsontype.TypeDeserializer;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Deserializer that map SSP commSyslogPlatform model to DeviceLogSettings model.
 */
@Component
public class DeviceLogSettingsDeserializer extends JsonDeserializer<DeviceLogSettings> {

    @Autowired
    SSPObjectMapper sspObjectMapper;

    @Override
    public DeviceLogSettings deserialize(JsonParser p, DeserializationContext ctxt) throws IOException, JsonProcessingException {
        // Null here; only the typed path below produces a value.
        return null;
    }

    @Override
    public DeviceLogSettings deserializeWithType(JsonParser p, DeserializationContext ctxt, TypeDeserializer typeDeserializer) throws IOException {
        // object mapper is passed in json parser (just current object stream)
        SSPSyslog syslogSvc = sspObjectMapper.readValue(p, SSPSyslog.class);
        // A null or empty commSyslogPlatform list is rejected with SSPCommunicationException
        // instead of yielding settings with no level.
        if(syslogSvc.getCommSyslogPlatform() == null || syslogSvc.getCommSyslogPlatform().size() == 0) {
            throw new SSPCommunicationException("Missing commSyslogPlatform in response", 0);
        }
        //Only the first commSyslogPlatform in the mass GET response is used
        CommSyslogPlatform commSyslogPlatform = syslogSvc.getCommSyslogPlatform().get(0);

        DeviceLogSettings deviceLogsettingsEntity = new DeviceLogSettings();
        SyslogServerLogFilter syslogServerLogFilter = new SyslogServerLogFilter();

        // Logging is switched on regardless of the response; only the level is taken from it.
        syslogServerLogFilter.getDataLogging().setLoggingEnabled(true);
        // The severity string must exactly match an SSPPlatformSyslogLogLevel constant name, since
        // valueOf throws IllegalArgumentException otherwise and NullPointerException on null.
        syslogServerLogFilter.getDataLogging().setPlatformLogLevel(SSPPlatformSyslogLogLevel.getNGFWSyslogLogLevel(SSPPlatformSyslogLogLevel.valueOf(commSyslogPlatform.getSeverity())));

        deviceLogsettingsEntity.setSyslogServerLogFilter(syslogServerLogFilter);

        return deviceLogsettingsEntity;
    }
}
