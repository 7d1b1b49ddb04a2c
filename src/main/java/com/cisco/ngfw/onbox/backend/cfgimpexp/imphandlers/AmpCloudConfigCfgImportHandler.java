package com.cisco.ngfw.onbox.backend.cfgimpexp.imphandlers;

import com.cisco.ngfw.onbox.backend.cfgimpexp.importers.CfgImportContext;
import com.cisco.ngfw.onbox.models.filepolicy.AmpCloudConfig;

import org.springframework.stereotype.Component;

/**
 * Returns one fixed UUID for AmpCloudConfig for every import context and model class, as the
 * singleton fixed-UUID import base requires.
 */
@Component
public class AmpCloudConfigCfgImportHandler extends SingletonFixedUuidImportHandlerBase<AmpCloudConfig> {

    @Override
    public String getSingletonFixedUuid(CfgImportContext importContext, Class<? extends AmpCloudConfig> modelClass) {
        return "00000003-0000-0000-0000-000000000015";
    }

}
