package com.cisco.ngfw.onbox.backend.pjb.syncers;

import static org.junit.jupiter.api.Assertions.assertNull;

import com.cisco.ngfw.onbox.models.EncryptedString;
import com.cisco.ngfw.onbox.models.azure.AzureApplicationInsights;
import com.cisco.ngfw.onbox.models.azure.Region;
import com.cisco.ngfw.onbox.models.integration.DeviceMetricsIntegrations;

import java.util.Collections;

import org.junit.jupiter.api.Test;

class DeviceMetricsIntegrationsWrapperTest {

    @Test
    void removedTargetIsNotSentAgain() {
        AzureApplicationInsights target = new AzureApplicationInsights();
        target.setInstrumentationKey(new EncryptedString(""));
        target.setRegion(Region.CHINA);
        DeviceMetricsIntegrations withTarget = new DeviceMetricsIntegrations();
        withTarget.setIntegrationTargets(Collections.singletonList(target));
        DeviceMetricsIntegrationsWrapper.getCreateUpdateWrappedIntegration(withTarget);

        // the edit that removes the target
        DeviceMetricsIntegrations withoutTarget = new DeviceMetricsIntegrations();
        withoutTarget.setIntegrationTargets(Collections.emptyList());

        assertNull(DeviceMetricsIntegrationsWrapper.getCreateUpdateWrappedIntegration(withoutTarget).getRegionURL());
    }
}
