/*
 * Writes the external, internal and local BGP distances onto the one qualifier found under
 * bgpAfBaseDistanceQualifier.
 */
package com.cisco.ngfw.onbox.backend.decoders.bgp.addressfamily;

import com.cisco.ngfw.onbox.backend.adapters.SmartCLIWriter;
import com.cisco.ngfw.onbox.backend.decoders.BGPBaseDecoder;
import com.cisco.ngfw.onbox.models.routing.bgp.addressfamily.AFBGPDistance;

import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class AFBGPDistanceDecoder extends BGPBaseDecoder<AFBGPDistance> {
    @Override
    public void decode(Map<String, String> qualifierContext, AFBGPDistance afbgpDistance, SmartCLIWriter smartCLIWriter) {
        // A null distance writes nothing, so the qualifier gets no distance fields when no
        // distance object is given.
        if(null != afbgpDistance) {
            smartCLIWriter.setValue(qualifierContext.get("bgpAfBaseDistanceQualifier"), "external-distance", afbgpDistance.getExternalDistance());
            smartCLIWriter.setValue(qualifierContext.get("bgpAfBaseDistanceQualifier"), "internal-distance", afbgpDistance.getInternalDistance());
            smartCLIWriter.setValue(qualifierContext.get("bgpAfBaseDistanceQualifier"), "local-distance", afbgpDistance.getLocalDistance());
        }
    }
}
