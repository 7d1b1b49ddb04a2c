/*
 * Imports the singleton management IP object and requests validation of the sanitized entity
 * before it is saved.
 */
package com.cisco.ngfw.onbox.backend.cfgimpexp.imphandlers;

import com.cisco.ngfw.onbox.models.ManagementIP;

import org.springframework.stereotype.Component;

/**
 * Management IP object import handler.
 *
 * 
 * 
 */
@Component
public class ManagementIPCfgImportHandler extends SingletonNonFixedUuidImportHandlerBase<ManagementIP> {

    public boolean shouldValidateSanitizedEntityBeforeSave() {
        return true;
    }
}
