/*
 * Registers a Spring component that imports the singleton DeviceMetricsIntegrations configuration
 * through SingletonNonFixedUuidImportHandlerBase, and answers true to
 * shouldValidateSanitizedEntityBeforeSave.
 */
package com.cisco.ngfw.onbox.backend.cfgimpexp.imphandlers;

import com.cisco.ngfw.onbox.models.integration.DeviceMetricsIntegrations;

import org.springframework.stereotype.Component;

@Component
public class DeviceMetricsIntegrationsCfgImportHandler
        extends SingletonNonFixedUuidImportHandlerBase<DeviceMetricsIntegrations> {
    public boolean shouldValidateSanitizedEntityBeforeSave() {
        return true;
    }
}
