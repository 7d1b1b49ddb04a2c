/*
 * Imports the device hostname as a singleton with a non-fixed UUID, using only base-handler
 * behaviour.
 */
package com.cisco.ngfw.onbox.backend.cfgimpexp.imphandlers;

import com.cisco.ngfw.onbox.models.devicesetting.DeviceHostname;

import org.springframework.stereotype.Component;

@Component
public class DeviceHostnameCfgImportHandler extends SingletonNonFixedUuidImportHandlerBase<DeviceHostname> {
    //custom handling not needed for now
}
