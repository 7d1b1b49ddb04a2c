/*
 * Writes the table-map route map and its optional filter flag to a fixed IPv4 qualifier; in the
 * shown code only AFIPv4Decoder calls it.
 */
package com.cisco.ngfw.onbox.backend.decoders.bgp.addressfamily;

import com.cisco.ngfw.onbox.backend.adapters.SmartCLIWriter;
import com.cisco.ngfw.onbox.backend.decoders.BaseDecoder;
import com.cisco.ngfw.onbox.models.routing.bgp.addressfamily.AFTableMap;

import org.springframework.stereotype.Component;

@Component
public class AFTableMapDecoder extends BaseDecoder<AFTableMap> {
    @Override
    public void decode(AFTableMap entity, SmartCLIWriter writer) {
        // A null table map writes neither route-map nor options. Example: filter TRUE gives
        // options "filter".
        if (null != entity) {
            writer.setValue("/bgpAddressFamilyIpv4TableMap", "route-map", entity.getRouteMap());
            // A null or false filter flag leaves options null.
            String options = (Boolean.TRUE.equals(entity.getFilter())) ? "filter" : null;
            writer.setValue("/bgpAddressFamilyIpv4TableMap", "options", options);
        }
    }
}
