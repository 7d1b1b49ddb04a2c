/*
 * Writes the VRF id that the routing import base resolves onto an imported BGP object before it is
 * sanitized.
 */
package com.cisco.ngfw.onbox.backend.cfgimpexp.imphandlers;

import com.cisco.ngfw.onbox.models.routing.bgp.BGP;

import org.springframework.stereotype.Component;

@Component
public class BGPCfgImportHandler extends RoutingImportHandler<BGP> {

    @Override
    public void setParentVRFId(BGP idEntity, String vrfId) {
        idEntity.setVrfId(vrfId);
    }
}
