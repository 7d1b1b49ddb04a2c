/*
 * Imports the device DNS settings as a singleton that always maps to one fixed UUID.
 */
package com.cisco.ngfw.onbox.backend.cfgimpexp.imphandlers;

import com.cisco.ngfw.onbox.backend.cfgimpexp.importers.CfgImportContext;
import com.cisco.ngfw.onbox.models.devicesettings.DeviceDNSSettings;

import org.springframework.stereotype.Component;

@Component
public class DeviceDNSSettingsCfgImportHandler
        extends SingletonFixedUuidImportHandlerBase<DeviceDNSSettings> {

    public String getSingletonFixedUuid(
            CfgImportContext importContext, Class<? extends DeviceDNSSettings> modelClass) {
        // Same constant regardless of context or model class, so each import targets one stored
        // settings object.
        return "00000014-0000-0000-0000-000000000001";
    }
}
