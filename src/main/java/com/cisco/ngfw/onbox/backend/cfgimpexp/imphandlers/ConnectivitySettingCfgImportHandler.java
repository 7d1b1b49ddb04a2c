/*
 * Imports the connectivity setting as a singleton with a non-fixed UUID, using only base-handler
 * behaviour.
 */
package com.cisco.ngfw.onbox.backend.cfgimpexp.imphandlers;

import com.cisco.ngfw.onbox.models.ConnectivitySetting;

import org.springframework.stereotype.Component;

@Component
public class ConnectivitySettingCfgImportHandler extends SingletonNonFixedUuidImportHandlerBase<ConnectivitySetting> {
    //no special processing for now
}
