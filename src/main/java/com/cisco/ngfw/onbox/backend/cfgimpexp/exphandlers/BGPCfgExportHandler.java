/*
 * Gives the routing export base each BGP object's VRF id, so exported BGP config is grouped under
 * its parent.
 */
package com.cisco.ngfw.onbox.backend.cfgimpexp.exphandlers;

import com.cisco.ngfw.onbox.models.routing.bgp.BGP;

import org.springframework.stereotype.Component;

@Component
public class BGPCfgExportHandler extends RoutingExportHandler<BGP> {

    @Override
    protected String getParentVRFId(BGP bgpModel) {
        return bgpModel.getVrfId();
    }
}
