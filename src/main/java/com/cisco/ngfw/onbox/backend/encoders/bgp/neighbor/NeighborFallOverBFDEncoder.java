/*
 * Turns the fall-over entry of a BGP neighbor into a BFD fall-over setting, or returns null when
 * the neighbor has no such entry. NeighborGeneralEncoder embeds the result in the neighbor's
 * general settings.
 */
package com.cisco.ngfw.onbox.backend.encoders.bgp.neighbor;

import com.cisco.ngfw.onbox.backend.adapters.SmartCLIReader;
import com.cisco.ngfw.onbox.backend.encoders.BGPBaseEncoder;
import com.cisco.ngfw.onbox.models.routing.bgp.neighbor.NeighborFallOverBFD;
import com.cisco.ngfw.onbox.models.routing.bgp.neighbor.NeighborFallOverBFDOption;

import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class NeighborFallOverBFDEncoder extends BGPBaseEncoder<NeighborFallOverBFD> {

    @Override
    public NeighborFallOverBFD encode(Map<String, String> qualifierContext, SmartCLIReader reader) {
        // The fall-over qualifier serves both as the presence test and as the source of the
        // option, so the same path must be used for both.
        if (reader.hasNext(qualifierContext.get("bgpAfBaseNeighborFallOverQualifier"))) {
            final NeighborFallOverBFD neighborFallOverBFD = new NeighborFallOverBFD();
            // The flag is always true on a returned object; absence is expressed by returning
            // null, not by false.
            neighborFallOverBFD.setFallOverBFD(true);
            neighborFallOverBFD.setNeighborFallOverBFDOption(reader.getEnumValue(NeighborFallOverBFDOption.class,
                    qualifierContext.get("bgpAfBaseNeighborFallOverQualifier"), "options"));
            return neighborFallOverBFD;
        }
        return null;
    }
}
