/*
 * Imports device log settings as a singleton whose UUID is not fixed, using only base-handler
 * behaviour.
 */
package com.cisco.ngfw.onbox.backend.cfgimpexp.imphandlers;

import com.cisco.ngfw.onbox.models.devicesettings.DeviceLogSettings;

import org.springframework.stereotype.Component;

@Component
public class DeviceLogSettingsCfgImportHandler
        extends SingletonNonFixedUuidImportHandlerBase<DeviceLogSettings> {
    //custom handling not needed for now
}
