/*
 * Writes the maximum-paths value and its iBGP counterpart, each to its own family-specific
 * qualifier, both under the attribute name "value".
 */
package com.cisco.ngfw.onbox.backend.decoders.bgp.addressfamily;

import com.cisco.ngfw.onbox.backend.adapters.SmartCLIWriter;
import com.cisco.ngfw.onbox.backend.decoders.BGPBaseDecoder;
import com.cisco.ngfw.onbox.models.routing.bgp.addressfamily.AFMaximumPaths;

import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class AFMaximumPathsDecoder extends BGPBaseDecoder<AFMaximumPaths> {
    @Override
    public void decode(final Map<String, String> qualifierContext, AFMaximumPaths entity, final SmartCLIWriter writer) {
        // A null entity writes neither value. Unlike the inject-map decoder, no duplicateLast call
        // comes before these writes.
        if (null != entity) {
            writer.setValue(qualifierContext.get("bgpAfBaseMaximumPathsQualifier"), "value", entity.getValue());
            writer.setValue(qualifierContext.get("bgpAfBaseMaximumPathsIbgpQualifier"), "value", entity.getIbgpValue());
        }
    }
}
