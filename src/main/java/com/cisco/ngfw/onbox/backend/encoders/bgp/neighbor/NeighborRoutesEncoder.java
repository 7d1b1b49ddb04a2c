/*
 * Builds the routes section of a BGP neighbor's address-family settings from parsed CLI lines. It
 * reads the advertisement interval itself and hands advertise maps and default-originate to the
 * two injected encoders. Every qualifier is looked up by key in qualifierContext, so the same
 * encoder serves whichever context the caller supplies. All reads go through the one reader passed
 * in.
 */
package com.cisco.ngfw.onbox.backend.encoders.bgp.neighbor;

import com.cisco.ngfw.onbox.backend.adapters.SmartCLIReader;
import com.cisco.ngfw.onbox.backend.encoders.BGPBaseEncoder;
import com.cisco.ngfw.onbox.models.routing.bgp.neighbor.NeighborAdvertiseMap;
import com.cisco.ngfw.onbox.models.routing.bgp.neighbor.NeighborRoutes;

import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Encoder for BGP neighbor routes CLIs
 *
 */
@Component
public class NeighborRoutesEncoder extends BGPBaseEncoder<NeighborRoutes> {
    /**
     * Both delegates are supplied through the constructor and receive the caller's
     * qualifierContext and reader unchanged when called.
     */
    private NeighborAdvertiseMapEncoder neighborAdvertiseMapEncoder;
    private NeighborDefaultOriginateEncoder neighborDefaultOriginateEncoder;

    @Autowired
    public NeighborRoutesEncoder(NeighborAdvertiseMapEncoder neighborAdvertiseMapEncoder,
                                 NeighborDefaultOriginateEncoder neighborDefaultOriginateEncoder) {
        this.neighborAdvertiseMapEncoder = neighborAdvertiseMapEncoder;
        this.neighborDefaultOriginateEncoder = neighborDefaultOriginateEncoder;
    }

    @Override
    public NeighborRoutes encode(Map<String, String> qualifierContext, SmartCLIReader reader) {
        NeighborRoutes neighborRoutes = new NeighborRoutes();

        if (reader.hasNext(qualifierContext.get("bgpAfBaseNeighborAdvertisementIntervalQualifier"))) {
            Integer interval = reader.getIntegerValue(qualifierContext.get("bgpAfBaseNeighborAdvertisementIntervalQualifier"),
                "value");

            // A present line with no interval still produces a value: the violation is recorded on
            // the reader and the null is stored anyway.
            if (interval == null) {
                reader.addViolation(qualifierContext.get("bgpAfBaseNeighborAdvertisementIntervalQualifier"), "VAL.nullBgpNeighborRoutesAdvertisementInterval");
            }

            neighborRoutes.setAdvertisementInterval(interval);
        }

        List<NeighborAdvertiseMap> neighborAdvertiseMaps = neighborAdvertiseMapEncoder.encodeAll(qualifierContext, reader);
        // An empty result leaves the advertise-map field as the new NeighborRoutes had it, rather
        // than storing an empty list.
        if (CollectionUtils.isNotEmpty(neighborAdvertiseMaps)) {
            neighborRoutes.setNeighborAdvertiseMaps(neighborAdvertiseMaps);
        }

        // Remove-private-AS is a flag that is true exactly when its qualifier has a next line.
        neighborRoutes.setRemovePrivateAs(reader.hasNext(qualifierContext.get("bgpAfBaseNeighborRemovePrivateAsQualifier")));

        neighborRoutes.setNeighborDefaultOriginate(neighborDefaultOriginateEncoder.encode(qualifierContext, reader));

        return neighborRoutes;
    }
}
