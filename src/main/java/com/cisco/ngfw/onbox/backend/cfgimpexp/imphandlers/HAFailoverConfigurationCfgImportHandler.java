/*
 * Imports the HA failover configuration as a singleton with a fixed uuid; all other behavior comes
 * from the base handler.
 */
package com.cisco.ngfw.onbox.backend.cfgimpexp.imphandlers;

import com.cisco.ngfw.onbox.backend.cfgimpexp.importers.CfgImportContext;
import com.cisco.ngfw.onbox.models.ha.HAFailoverConfiguration;

import org.springframework.stereotype.Component;

@Component
public class HAFailoverConfigurationCfgImportHandler extends SingletonFixedUuidImportHandlerBase<HAFailoverConfiguration> {

    @Override
    public String getSingletonFixedUuid(CfgImportContext importContext, Class<? extends HAFailoverConfiguration> modelClass) {
        return "c3751de1-d7f7-11e6-a1b7-91f07978d342";
    }

}
