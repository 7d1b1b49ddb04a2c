/*
 * Picks the SmartCLI path template for a BGP network statement, IPv4 or IPv6, based only on
 * whether the network has a route map. getMappedKey reads the network from the Context and returns
 * one of two keys. The class annotation pairs each key with one template per address family.
 */
package com.cisco.ngfw.onbox.backend.mappers;

import static com.cisco.ngfw.onbox.backend.mappers.AFBaseNetworkErrorMapper.WITHOUT_ROUTE_MAP;
import static com.cisco.ngfw.onbox.backend.mappers.AFBaseNetworkErrorMapper.WITH_ROUTE_MAP;

import com.cisco.ngfw.onbox.models.routing.bgp.addressfamily.AFNetworkBase;

import java.util.Optional;

import org.springframework.stereotype.Component;

/**
 * With a route map, the template finds the entry by the network object's name and the route map's
 * name. Without one, it finds the address-family network node by the trace index {i} rather than
 * by a name. The second placeholder is map-tag under IPv4 and route-map under IPv6.
 */
@TraceMappers(names = {
        @TraceMapper(name = "bgp.addressFamilyIPv4.networks[i].ipv4Network",
                paths = {
                        @QualifiedPath(key = WITH_ROUTE_MAP,
                                value = "/router/bgp/0/pseudoAddressFamily/{ip-protocol:ipv4}"
                                        + "/addressFamilyIpv4/0/bgpAddressFamilyIpv4NetworkAddressFamilyRouteMap"
                                        + "/{network-object:$bgp.addressFamilyIPv4.networks[i].ipv4Network.name,"
                                        + "map-tag:$bgp.addressFamilyIPv4.networks[i].routeMap.name}"

                        ),
                        @QualifiedPath(key = WITHOUT_ROUTE_MAP,
                                value = "/router/bgp/0/pseudoAddressFamily/{ip-protocol:ipv4}"
                                        + "/addressFamilyIpv4/0/bgpAddressFamilyIpv4NetworkAddressFamily/{i}")
                }),
        @TraceMapper(name = "bgp.addressFamilyIPv6.networks[i].ipv6Network",
                paths = {
                        @QualifiedPath(key = WITH_ROUTE_MAP,
                                value = "/router/bgp/0/pseudoAddressFamily/{ip-protocol:ipv6}"
                                        + "/addressFamilyIpv6/0/bgpAddressFamilyIpv6NetworkAddressFamilyRouteMap"
                                        + "/{network-object:$bgp.addressFamilyIPv6.networks[i].ipv6Network.name,"
                                        + "route-map:$bgp.addressFamilyIPv6.networks[i].routeMap.name}"

                        ),
                        @QualifiedPath(key = WITHOUT_ROUTE_MAP,
                                value = "/router/bgp/0/pseudoAddressFamily/{ip-protocol:ipv6}"
                                        + "/addressFamilyIpv6/0/bgpAddressFamilyIpv6NetworkAddressFamily/{i}")
                })})

@Component
public class AFBaseNetworkErrorMapper implements SmartCliErrorMapper {
    static final String WITH_ROUTE_MAP = "withRouteMap";
    static final String WITHOUT_ROUTE_MAP = "withoutRouteMap";

    @Override
    public String getMappedKey(Context context) {
        // The IPv4 key is tried first, and the IPv6 key only when the IPv4 lookup gives null. Both
        // go through the [i] redirection in Context.getValue and must yield an AFNetworkBase.
        AFNetworkBase afNetworkBase = Optional
                .ofNullable(context.getValue("bgp.addressFamilyIPv4.networks[i]", AFNetworkBase.class))
                .orElse(context.getValue("bgp.addressFamilyIPv6.networks[i]", AFNetworkBase.class));
        // Any non-null route map selects WITH_ROUTE_MAP, whatever it contains, and only null
        // selects WITHOUT_ROUTE_MAP.
        return afNetworkBase.getRouteMap() == null ? WITHOUT_ROUTE_MAP : WITH_ROUTE_MAP;
    }

}
