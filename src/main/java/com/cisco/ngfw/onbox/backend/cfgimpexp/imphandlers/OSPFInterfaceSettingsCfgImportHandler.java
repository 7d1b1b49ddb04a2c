/*
 * Writes the VRF id that the routing import base resolves from the parent name onto imported OSPF
 * interface settings before they are sanitized.
 */
package com.cisco.ngfw.onbox.backend.cfgimpexp.imphandlers;

import com.cisco.ngfw.onbox.models.routing.interfaces.OSPFInterfaceSettings;

import org.springframework.stereotype.Component;

@Component
public class OSPFInterfaceSettingsCfgImportHandler extends RoutingImportHandler<OSPFInterfaceSettings> {

    @Override
    public void setParentVRFId(OSPFInterfaceSettings ospfIntfSettings, String vrfId) {
        ospfIntfSettings.setVrfId(vrfId);
    }
}
