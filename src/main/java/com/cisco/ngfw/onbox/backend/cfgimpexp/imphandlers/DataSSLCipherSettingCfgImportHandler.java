/*
 * Imports the data SSL cipher setting as a singleton that always maps to one fixed UUID.
 */
package com.cisco.ngfw.onbox.backend.cfgimpexp.imphandlers;

import com.cisco.ngfw.onbox.backend.cfgimpexp.importers.CfgImportContext;
import com.cisco.ngfw.onbox.models.devicesettings.DataSSLCipherSetting;

import org.springframework.stereotype.Component;

@Component
public class DataSSLCipherSettingCfgImportHandler extends SingletonFixedUuidImportHandlerBase<DataSSLCipherSetting> {

    public String getSingletonFixedUuid(CfgImportContext importContext, Class<? extends DataSSLCipherSetting> modelClass) {
        // Same constant for any context or model class, so every import updates the one stored
        // cipher setting.
        return "00000015-0000-0000-0000-000000000001";
    }
}
