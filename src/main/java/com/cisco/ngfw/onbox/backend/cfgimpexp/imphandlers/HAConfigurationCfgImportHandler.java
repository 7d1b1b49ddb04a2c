/*
 * Imports the HA configuration as a singleton under a fixed uuid, and returns false from
 * shouldImportEntityClass.
 */
package com.cisco.ngfw.onbox.backend.cfgimpexp.imphandlers;

import com.cisco.ngfw.onbox.backend.cfgimpexp.importers.CfgImportContext;
import com.cisco.ngfw.onbox.models.ha.HAConfiguration;

import org.springframework.stereotype.Component;

@Component
public class HAConfigurationCfgImportHandler extends SingletonFixedUuidImportHandlerBase<HAConfiguration> {

    @Override
    public String getSingletonFixedUuid(CfgImportContext importContext, Class<? extends HAConfiguration> modelClass) {
        return "76ha83ga-c872-11f2-8be8-8e45bb1943c0";
    }

    @Override
    protected boolean shouldImportEntityClass() {
        return false;
    }

}
