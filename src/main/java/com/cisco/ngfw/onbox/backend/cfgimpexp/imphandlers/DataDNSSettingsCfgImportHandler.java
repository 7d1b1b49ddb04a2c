/*
 * Imports the data DNS settings as a singleton that always maps to one fixed UUID.
 */
package com.cisco.ngfw.onbox.backend.cfgimpexp.imphandlers;

import com.cisco.ngfw.onbox.backend.cfgimpexp.importers.CfgImportContext;
import com.cisco.ngfw.onbox.models.devicesettings.DataDNSSettings;

import org.springframework.stereotype.Component;

@Component
public class DataDNSSettingsCfgImportHandler extends SingletonFixedUuidImportHandlerBase<DataDNSSettings> {

    public String getSingletonFixedUuid(CfgImportContext importContext, Class<? extends DataDNSSettings> modelClass) {
        // Constant for any context or model class passed in, so each import updates the same
        // stored object.
        return "00000013-0000-0000-0000-000000000001";
    }
}
