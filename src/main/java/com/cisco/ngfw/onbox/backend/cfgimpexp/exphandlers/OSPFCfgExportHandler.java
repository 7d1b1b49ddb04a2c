/*
 * Gives the routing export base each OSPF object's VRF id, so exported OSPF config is grouped
 * under its parent.
 */
package com.cisco.ngfw.onbox.backend.cfgimpexp.exphandlers;

import com.cisco.ngfw.onbox.models.routing.ospf.OSPF;

import org.springframework.stereotype.Component;

@Component
public class OSPFCfgExportHandler extends RoutingExportHandler<OSPF>{

    @Override
    protected String getParentVRFId(OSPF ospfModel) {
        return ospfModel.getVrfId();
    }
}
