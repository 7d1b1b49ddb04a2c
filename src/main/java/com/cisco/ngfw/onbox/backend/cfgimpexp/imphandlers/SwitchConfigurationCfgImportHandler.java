/*
 * Import handler for the SwitchConfiguration model, built on the singleton base handler and
 * changing only whether renaming is allowed.
 */
package com.cisco.ngfw.onbox.backend.cfgimpexp.imphandlers;

import com.cisco.ngfw.onbox.models.switchport.SwitchConfiguration;

import org.springframework.stereotype.Component;

/**
 * Component scanning registers this handler as a Spring bean.
 */
@Component
public class SwitchConfigurationCfgImportHandler extends SingletonNonFixedUuidImportHandlerBase<SwitchConfiguration> {

    /**
     * Renaming a SwitchConfiguration is allowed during import.
     */
    @Override
    public boolean isRenameActionForbidden() {
        return false;
    }
}
