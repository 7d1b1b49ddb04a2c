/*
 * Gives the routing export base the VRF id held by OSPF interface settings, so exported settings
 * are listed under their parent VRF or Global.
 */
package com.cisco.ngfw.onbox.backend.cfgimpexp.exphandlers;

import com.cisco.ngfw.onbox.models.routing.interfaces.OSPFInterfaceSettings;

import org.springframework.stereotype.Component;

@Component
public class OSPFInterfaceSettingsCfgExportHandler extends RoutingExportHandler<OSPFInterfaceSettings> {

    @Override
    protected String getParentVRFId(OSPFInterfaceSettings ospfInterfaceSettingsModel) {
        return ospfInterfaceSettingsModel.getVrfId();
    }
}
