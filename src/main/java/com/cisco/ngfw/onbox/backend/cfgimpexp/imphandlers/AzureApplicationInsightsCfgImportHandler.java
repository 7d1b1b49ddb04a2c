/*
 * Registers a Spring component that imports the singleton AzureApplicationInsights configuration
 * through SingletonNonFixedUuidImportHandlerBase, and answers true to
 * shouldValidateSanitizedEntityBeforeSave.
 */
package com.cisco.ngfw.onbox.backend.cfgimpexp.imphandlers;

import com.cisco.ngfw.onbox.models.azure.AzureApplicationInsights;

import org.springframework.stereotype.Component;

@Component
public class AzureApplicationInsightsCfgImportHandler extends SingletonNonFixedUuidImportHandlerBase<AzureApplicationInsights> {

    public boolean shouldValidateSanitizedEntityBeforeSave() {
        return true;
    }
}
