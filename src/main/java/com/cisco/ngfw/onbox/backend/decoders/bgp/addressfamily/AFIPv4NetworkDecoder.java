/*
 * Writes one IPv4 network statement and uses the route-map form of the command only when a route
 * map is set.
 */
package com.cisco.ngfw.onbox.backend.decoders.bgp.addressfamily;

import com.cisco.ngfw.onbox.backend.adapters.SmartCLIWriter;
import com.cisco.ngfw.onbox.backend.decoders.BaseDecoder;
import com.cisco.ngfw.onbox.models.routing.bgp.addressfamily.AFIPv4Network;

import org.springframework.stereotype.Component;

@Component
public class AFIPv4NetworkDecoder extends BaseDecoder<AFIPv4Network> {
    @Override
    public void decode(AFIPv4Network entity, SmartCLIWriter writer) {

        // Example: route map "RM1" selects the RouteMap qualifier and writes map-tag "RM1"; a null
        // route map selects the plain qualifier, and map-tag is still set, to null.
        String qualifier = (entity.getRouteMap() != null) ? "/bgpAddressFamilyIpv4NetworkAddressFamilyRouteMap" :
                                                            "/bgpAddressFamilyIpv4NetworkAddressFamily";
        writer.duplicateLast(qualifier);
        writer.setValue(qualifier, "map-tag", entity.getRouteMap());
        writer.setValue(qualifier, "network-object", entity.getIpv4Network());
    }
}
