/*
 * Writes the VRF id that the routing import base resolves onto an imported OSPF object before it
 * is sanitized.
 */
package com.cisco.ngfw.onbox.backend.cfgimpexp.imphandlers;

import com.cisco.ngfw.onbox.models.routing.ospf.OSPF;

import org.springframework.stereotype.Component;

@Component
public class OSPFCfgImportHandler extends RoutingImportHandler<OSPF> {

    @Override
    public void setParentVRFId(OSPF idEntity, String vrfId) {
        idEntity.setVrfId(vrfId);
    }
}
