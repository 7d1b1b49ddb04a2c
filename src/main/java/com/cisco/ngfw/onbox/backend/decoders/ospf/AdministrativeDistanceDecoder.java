/*
 * Writes the three administrative distance values of an OSPF configuration, each to its own path
 * under the same distance attribute: inter-area to /interAreaDistance, intra-area to
 * /intraAreaDistance and external to /externalDistance.
 */
package com.cisco.ngfw.onbox.backend.decoders.ospf;

import com.cisco.ngfw.onbox.backend.adapters.SmartCLIWriter;
import com.cisco.ngfw.onbox.backend.decoders.BaseDecoder;
import com.cisco.ngfw.onbox.models.routing.ospf.AdministrativeDistance;

import org.springframework.stereotype.Component;

@Component
public class AdministrativeDistanceDecoder extends BaseDecoder<AdministrativeDistance> {

    @Override
    public void decode(AdministrativeDistance administrativeDistance, SmartCLIWriter writer) {

        // A null distance object writes none of the three paths.
        if ( administrativeDistance != null ) {

            writer.setValue("/interAreaDistance", "distance", administrativeDistance.getInterArea());
            writer.setValue("/intraAreaDistance", "distance", administrativeDistance.getIntraArea());
            writer.setValue("/externalDistance", "distance", administrativeDistance.getExternal());
        }
    }

}
