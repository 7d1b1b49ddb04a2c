/*
 * Checks that DeviceMetricsIntegrationsValidator.validateDeviceMetrics reports null metric
 * settings with exactly one message.
 */
package com.cisco.ngfw.onbox.backend.validators;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.integration.DeviceMetricsIntegrations;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class DeviceMetricsIntegrationsValidatorTest {

    @Test
    void missingMetricSettingsIsReported() {
        DeviceMetricsIntegrations integrations = new DeviceMetricsIntegrations();
        integrations.setMetricSettings(null);

        // Starts from an empty message list and reads back the violations returned.
        List<MessageData> violations = new DeviceMetricsIntegrationsValidator()
                .validateDeviceMetrics(new ArrayList<>(), integrations);

        // One message only, so nothing else about the blank integration is reported.
        assertEquals(1, violations.size());
        assertEquals("VAL.invalidDeviceMetrics", violations.get(0).getMessageTemplate());
    }
}
