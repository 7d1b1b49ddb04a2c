/*
 * Reads the external, internal and local BGP distances of an address family from the entry at the
 * distance qualifier named in the given map.
 */
package com.cisco.ngfw.onbox.backend.encoders.bgp.addressfamily;

import com.cisco.ngfw.onbox.backend.adapters.SmartCLIReader;
import com.cisco.ngfw.onbox.backend.encoders.BGPBaseEncoder;
import com.cisco.ngfw.onbox.models.routing.bgp.addressfamily.AFBGPDistance;

import java.util.Map;

import org.springframework.stereotype.Component;

/**
 * This class is responsible for interacting with the MVDB paths to obtain data specific for the class {@link AFBase#getDistance()}
 */
@Component
public class AFBGPDistanceEncoder extends BGPBaseEncoder<AFBGPDistance> {
    @Override
    public AFBGPDistance encode(Map<String, String> qualifiersContext, SmartCLIReader reader) {
        // The getters of this fresh model supply the fallback for each distance, so a value
        // missing from the reader keeps the model's default.
        AFBGPDistance afbgpDistance = new AFBGPDistance();

        afbgpDistance.setExternalDistance(reader.getIntegerValue(qualifiersContext.get("bgpAfBaseDistanceQualifier"), "external-distance", afbgpDistance.getExternalDistance()));
        // Internal and local are read with the peek variant from the same qualifier as external,
        // after it.
        afbgpDistance.setInternalDistance(reader.peekIntegerValue(qualifiersContext.get("bgpAfBaseDistanceQualifier"), "internal-distance", afbgpDistance.getInternalDistance()));
        afbgpDistance.setLocalDistance(reader.peekIntegerValue(qualifiersContext.get("bgpAfBaseDistanceQualifier"), "local-distance", afbgpDistance.getLocalDistance()));

        return afbgpDistance;
    }
}
