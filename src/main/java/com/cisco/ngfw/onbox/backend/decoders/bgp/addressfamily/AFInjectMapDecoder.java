/*
 * Writes one inject-map entry to the path that the family's qualifier context maps to
 * bgpAfBaseInjectMapQualifier.
 */
package com.cisco.ngfw.onbox.backend.decoders.bgp.addressfamily;

import com.cisco.ngfw.onbox.backend.adapters.SmartCLIWriter;
import com.cisco.ngfw.onbox.backend.decoders.BGPBaseDecoder;
import com.cisco.ngfw.onbox.models.routing.bgp.addressfamily.AFInjectMap;

import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class AFInjectMapDecoder extends BGPBaseDecoder<AFInjectMap> {
    @Override
    public void decode(final Map<String, String> qualifierContext, AFInjectMap entity, final SmartCLIWriter writer) {
        if (entity != null) {
            // A null entity writes nothing. All four calls look up the same key, so they all
            // target one path.
            writer.duplicateLast(qualifierContext.get("bgpAfBaseInjectMapQualifier"));
            writer.setValue(qualifierContext.get("bgpAfBaseInjectMapQualifier"), "inject-map", entity.getInjectMap());
            writer.setValue(qualifierContext.get("bgpAfBaseInjectMapQualifier"), "exist-map", entity.getExistMap());
            // options is "copy-attributes" when isTrue accepts the flag, and null otherwise.
            writer.setValue(qualifierContext.get("bgpAfBaseInjectMapQualifier"), "options", isTrue(entity.getCopyAttributes()) ? "copy-attributes" : null);
        }
    }
}
