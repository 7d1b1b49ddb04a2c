/*
 * Writes one IPv6 network statement and uses the route-map form of the command only when a route
 * map is set.
 */
package com.cisco.ngfw.onbox.backend.decoders.bgp.addressfamily;

import com.cisco.ngfw.onbox.backend.adapters.SmartCLIWriter;
import com.cisco.ngfw.onbox.backend.decoders.BaseDecoder;
import com.cisco.ngfw.onbox.models.routing.bgp.addressfamily.AFIPv6Network;

import org.springframework.stereotype.Component;

@Component
public class AFIPv6NetworkDecoder extends BaseDecoder<AFIPv6Network> {
    @Override
    public void decode(AFIPv6Network entity, SmartCLIWriter writer) {

        // A null route map picks the plain qualifier, yet route-map is still set on it, to null.
        // prefix-name and network-object are written in both cases. Example: route map "RM6" picks
        // the RouteMap qualifier.
        String qualifier = (entity.getRouteMap() != null) ? "/bgpAddressFamilyIpv6NetworkAddressFamilyRouteMap" :
                                                            "/bgpAddressFamilyIpv6NetworkAddressFamily";
        writer.duplicateLast(qualifier);
        writer.setValue(qualifier, "route-map", entity.getRouteMap());
        writer.setValue(qualifier, "prefix-name", entity.getPrefixName());
        writer.setValue(qualifier, "network-object", entity.getIpv6Network());
    }
}
