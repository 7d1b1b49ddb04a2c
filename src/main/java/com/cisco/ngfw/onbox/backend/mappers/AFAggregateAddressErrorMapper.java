/*
 * Chooses which of eight SmartCLI path templates describes a BGP aggregate address, for IPv4 and
 * for IPv6, when errors are mapped back to configuration. The TraceMappers annotation on the class
 * gives each address family one QualifiedPath for each mix of advertise, suppress and attribute
 * maps. getMappedKey inspects the aggregate address held in the Context and returns the matching
 * key string. The keys are package-private constants that the file statically imports from itself.
 * This is needed because the simple names of a class's own members are not in scope inside
 * annotations placed on that class declaration.
 */
package com.cisco.ngfw.onbox.backend.mappers;

import static com.cisco.ngfw.onbox.backend.mappers.AFAggregateAddressErrorMapper.ADVERTISE_ATTRIBUTE_MAP;
import static com.cisco.ngfw.onbox.backend.mappers.AFAggregateAddressErrorMapper.ADVERTISE_MAP;
import static com.cisco.ngfw.onbox.backend.mappers.AFAggregateAddressErrorMapper.ALL_MAPS;
import static com.cisco.ngfw.onbox.backend.mappers.AFAggregateAddressErrorMapper.ATTRIBUTE_MAP;
import static com.cisco.ngfw.onbox.backend.mappers.AFAggregateAddressErrorMapper.NO_MAPS;
import static com.cisco.ngfw.onbox.backend.mappers.AFAggregateAddressErrorMapper.SUPPRESS_ADVERTISE_MAP;
import static com.cisco.ngfw.onbox.backend.mappers.AFAggregateAddressErrorMapper.SUPPRESS_ATTRIBUTE_MAP;
import static com.cisco.ngfw.onbox.backend.mappers.AFAggregateAddressErrorMapper.SUPPRESS_MAP;
import static com.cisco.ngfw.onbox.utils.Utils.allNotNull;

import com.cisco.ngfw.onbox.models.routing.bgp.addressfamily.AFAggregateAddress;

import java.util.Objects;
import java.util.Optional;

import org.springframework.stereotype.Component;

/**
 * Each TraceMapper name is a trace key with an [i] index placeholder, and each of its paths pairs
 * a key returned by getMappedKey with a template. A template fixes the address family with
 * {ip-protocol:...} and the map mix with {map-type:...}. It then names the CLI node and fills
 * {network-object:...} from the $-prefixed trace expression, here the name of the aggregate
 * network. The map-type text differs from the key string: key advertiseMapAttributeMap goes with
 * {map-type:advertise-attribute}. Changing a constant therefore changes only the lookup key, and
 * changing a segment changes only the path.
 */
@TraceMappers(names = {

        @TraceMapper(name = "bgp.addressFamilyIPv4.aggregateAddressesIPv4s[i].ipv4AggregateNetwork",
                paths = {
                        @QualifiedPath(key = ALL_MAPS,
                                value = "/router/bgp/0/pseudoAddressFamily/{ip-protocol:ipv4}/"
                                        + "addressFamilyIpv4/0/pseudoBgpAddressFamilyIpv4AggregateAddress"
                                        + "/{map-type:all}"
                                        + "/bgpAddressFamilyIpv4AggregateAddressAllMaps"
                                        + "/{network-object:$bgp.addressFamilyIPv4.aggregateAddressesIPv4s[i]."
                                        + "ipv4AggregateNetwork.name}"),
                        @QualifiedPath(key = NO_MAPS,
                                value = "/router/bgp/0/pseudoAddressFamily/{ip-protocol:ipv4}/"
                                        + "addressFamilyIpv4/0/pseudoBgpAddressFamilyIpv4AggregateAddress"
                                        + "/{map-type:no-map}"
                                        + "/bgpAddressFamilyIpv4AggregateAddress"
                                        + "/{network-object:$bgp.addressFamilyIPv4.aggregateAddressesIPv4s[i]."
                                        + "ipv4AggregateNetwork.name}"),
                        @QualifiedPath(key = ADVERTISE_MAP,
                                value = "/router/bgp/0/pseudoAddressFamily/{ip-protocol:ipv4}/"
                                        + "addressFamilyIpv4/0/pseudoBgpAddressFamilyIpv4AggregateAddress"
                                        + "/{map-type:advertise-map}"
                                        + "/bgpAddressFamilyIpv4AggregateAddressAdvertiseMap"
                                        + "/{network-object:$bgp.addressFamilyIPv4.aggregateAddressesIPv4s[i]."
                                        + "ipv4AggregateNetwork.name}"),
                        @QualifiedPath(key = SUPPRESS_MAP,
                                value = "/router/bgp/0/pseudoAddressFamily/{ip-protocol:ipv4}/"
                                        + "addressFamilyIpv4/0/pseudoBgpAddressFamilyIpv4AggregateAddress"
                                        + "/{map-type:suppress-map}"
                                        + "/bgpAddressFamilyIpv4AggregateAddressSuppressMap"
                                        + "/{network-object:$bgp.addressFamilyIPv4.aggregateAddressesIPv4s[i]."
                                        + "ipv4AggregateNetwork.name}"),
                        @QualifiedPath(key = ATTRIBUTE_MAP,
                                value = "/router/bgp/0/pseudoAddressFamily/{ip-protocol:ipv4}/"
                                        + "addressFamilyIpv4/0/pseudoBgpAddressFamilyIpv4AggregateAddress"
                                        + "/{map-type:attribute-map}"
                                        + "/bgpAddressFamilyIpv4AggregateAddressAttributeMap"
                                        + "/{network-object:$bgp.addressFamilyIPv4.aggregateAddressesIPv4s[i]."
                                        + "ipv4AggregateNetwork.name}"),
                        @QualifiedPath(key = ADVERTISE_ATTRIBUTE_MAP,
                                value = "/router/bgp/0/pseudoAddressFamily/{ip-protocol:ipv4}/"
                                        + "addressFamilyIpv4/0/pseudoBgpAddressFamilyIpv4AggregateAddress"
                                        + "/{map-type:advertise-attribute}"
                                        + "/bgpAddressFamilyIpv4AggregateAddressAdvertiseMapAttributeMap"
                                        + "/{network-object:$bgp.addressFamilyIPv4.aggregateAddressesIPv4s[i]."
                                        + "ipv4AggregateNetwork.name}"),
                        @QualifiedPath(key = SUPPRESS_ATTRIBUTE_MAP,
                                value = "/router/bgp/0/pseudoAddressFamily/{ip-protocol:ipv4}/"
                                        + "addressFamilyIpv4/0/pseudoBgpAddressFamilyIpv4AggregateAddress"
                                        + "/{map-type:suppress-attribute}"
                                        + "/bgpAddressFamilyIpv4AggregateAddressSuppressMapAttributeMap"
                                        + "/{network-object:$bgp.addressFamilyIPv4.aggregateAddressesIPv4s[i]."
                                        + "ipv4AggregateNetwork.name}"),
                        @QualifiedPath(key = SUPPRESS_ADVERTISE_MAP,
                                value = "/router/bgp/0/pseudoAddressFamily/{ip-protocol:ipv4}/"
                                        + "addressFamilyIpv4/0/pseudoBgpAddressFamilyIpv4AggregateAddress"
                                        + "/{map-type:suppress-advertise}"
                                        + "/bgpAddressFamilyIpv4AggregateAddressSuppressMapAdvertiseMap"
                                        + "/{network-object:$bgp.addressFamilyIPv4.aggregateAddressesIPv4s[i]."
                                        + "ipv4AggregateNetwork.name}")
                }),
        @TraceMapper(name = "bgp.addressFamilyIPv6.aggregateAddressesIPv6[i].ipv6AggregateNetwork",
                paths = {
                        @QualifiedPath(key = ALL_MAPS,
                                value = "/router/bgp/0/pseudoAddressFamily/{ip-protocol:ipv6}/addressFamilyIpv6"
                                        + "/0/pseudoBgpAddressFamilyIpv6AggregateAddress/{map-type:all}"
                                        + "/bgpAddressFamilyIpv6AggregateAddressAllMaps"
                                        + "/{network-object:$bgp.addressFamilyIPv6.aggregateAddressesIPv6[i]."
                                        + "ipv6AggregateNetwork.name}"),
                        @QualifiedPath(key = NO_MAPS,
                                value = "/router/bgp/0/pseudoAddressFamily/{ip-protocol:ipv6}/addressFamilyIpv6"
                                        + "/0/pseudoBgpAddressFamilyIpv6AggregateAddress/{map-type:no-map}"
                                        + "/bgpAddressFamilyIpv6AggregateAddress"
                                        + "/{network-object:$bgp.addressFamilyIPv6.aggregateAddressesIPv6[i]."
                                        + "ipv6AggregateNetwork.name}"),
                        @QualifiedPath(key = ADVERTISE_MAP,
                                value = "/router/bgp/0/pseudoAddressFamily/{ip-protocol:ipv6}/addressFamilyIpv6"
                                        + "/0/pseudoBgpAddressFamilyIpv6AggregateAddress/{map-type:advertise-map}"
                                        + "/bgpAddressFamilyIpv6AggregateAddressAdvertiseMap"
                                        + "/{network-object:$bgp.addressFamilyIPv6.aggregateAddressesIPv6[i]."
                                        + "ipv6AggregateNetwork.name}"),
                        @QualifiedPath(key = SUPPRESS_MAP,
                                value = "/router/bgp/0/pseudoAddressFamily/{ip-protocol:ipv6}/addressFamilyIpv6"
                                        + "/0/pseudoBgpAddressFamilyIpv6AggregateAddress/{map-type:suppress-map}"
                                        + "/bgpAddressFamilyIpv6AggregateAddressSuppressMap"
                                        + "/{network-object:$bgp.addressFamilyIPv6.aggregateAddressesIPv6[i]."
                                        + "ipv6AggregateNetwork.name}"),
                        @QualifiedPath(key = ATTRIBUTE_MAP,
                                value = "/router/bgp/0/pseudoAddressFamily/{ip-protocol:ipv6}/addressFamilyIpv6"
                                        + "/0/pseudoBgpAddressFamilyIpv6AggregateAddress/{map-type:attribute-map}"
                                        + "/bgpAddressFamilyIpv6AggregateAddressAttributeMap"
                                        + "/{network-object:$bgp.addressFamilyIPv6.aggregateAddressesIPv6[i]."
                                        + "ipv6AggregateNetwork.name}"),
                        @QualifiedPath(key = ADVERTISE_ATTRIBUTE_MAP,
                                value = "/router/bgp/0/pseudoAddressFamily/{ip-protocol:ipv6}/addressFamilyIpv6"
                                        + "/0/pseudoBgpAddressFamilyIpv6AggregateAddress/{map-type:advertise-attribute}"
                                        + "/bgpAddressFamilyIpv6AggregateAddressAdvertiseMapAttributeMap"
                                        + "/{network-object:$bgp.addressFamilyIPv6.aggregateAddressesIPv6[i]."
                                        + "ipv6AggregateNetwork.name}"),
                        @QualifiedPath(key = SUPPRESS_ATTRIBUTE_MAP,
                                value = "/router/bgp/0/pseudoAddressFamily/{ip-protocol:ipv6}/addressFamilyIpv6"
                                        + "/0/pseudoBgpAddressFamilyIpv6AggregateAddress/{map-type:suppress-attribute}"
                                        + "/bgpAddressFamilyIpv6AggregateAddressSuppressMapAttributeMap"
                                        + "/{network-object:$bgp.addressFamilyIPv6.aggregateAddressesIPv6[i]."
                                        + "ipv6AggregateNetwork.name}"),
                        @QualifiedPath(key = SUPPRESS_ADVERTISE_MAP,
                                value = "/router/bgp/0/pseudoAddressFamily/{ip-protocol:ipv6}/addressFamilyIpv6"
                                        + "/0/pseudoBgpAddressFamilyIpv6AggregateAddress/{map-type:suppress-advertise}"
                                        + "/bgpAddressFamilyIpv6AggregateAddressSuppressMapAdvertiseMap"
                                        + "/{network-object:$bgp.addressFamilyIPv6.aggregateAddressesIPv6[i]"
                                        + ".ipv6AggregateNetwork.name}")
                })})
@Component
public class AFAggregateAddressErrorMapper implements SmartCliErrorMapper {

    // Key for an aggregate whose advertise, suppress and attribute maps are all set. It is tested
    // first, so no pair or single test can take this case.
    static final String ALL_MAPS = "allMaps";
    // Fallback key for when none of the three maps is set. It selects the template whose node name
    // has no map suffix.
    static final String NO_MAPS = "noMaps";
    // Key for an advertise map on its own. It is reached only after all four combined tests have
    // failed.
    static final String ADVERTISE_MAP = "advertiseMap";
    // Key for a suppress map on its own. It is tested after the advertise-only check, which fails
    // here because such an address has no advertise map.
    static final String SUPPRESS_MAP = "suppressMap";
    // Key for an attribute map on its own, and the last single-map test before the NO_MAPS
    // fallback.
    static final String ATTRIBUTE_MAP = "attributeMap";
    // Key for an advertise map plus an attribute map without a suppress map. It is the first of
    // the pair tests.
    static final String ADVERTISE_ATTRIBUTE_MAP = "advertiseMapAttributeMap";
    // Key for a suppress map plus an attribute map without an advertise map. It is tested after
    // the advertise-attribute pair.
    static final String SUPPRESS_ATTRIBUTE_MAP = "suppressMapAttributeMap";
    // Key for an advertise map plus a suppress map without an attribute map. It is the last pair
    // tested. Its string starts with suppress even though the test lists the advertise map first,
    // so the name does not show the order of the check.
    static final String SUPPRESS_ADVERTISE_MAP = "suppressMapAdvertiseMap";

    // Returns one of the eight key constants by testing the map fields of the aggregate address,
    // from the most maps set to the fewest. The order of the chain keeps each result distinct:
    // ALL_MAPS is tested before any pair, and every pair before any single map, so a pair match
    // means the third map was not set. Example: with advertise and attribute maps set and suppress
    // null, the three-map test fails, the advertise-attribute test passes, and the result is
    // advertiseMapAttributeMap. With only a suppress map, all four combined tests and the
    // advertise test fail, and SUPPRESS_MAP is returned.
    @Override
    public String getMappedKey(Context context) {
        // The IPv4 trace key is tried first, and the IPv6 key is used only when that gives null.
        // orElse runs the IPv6 lookup on every call, even when an IPv4 value is present.
        // Context.getValue resolves the [i] key: if the trace holds a String such as
        // "bgp.addressFamilyIPv4.aggregateAddressesIPv4s[2]" under that key, the indexed key is
        // looked up instead. Any value that is not an AFAggregateAddress counts as null.
        AFAggregateAddress afAggregateAddress = Optional
                .ofNullable(context.getValue("bgp.addressFamilyIPv4.aggregateAddressesIPv4s[i]", AFAggregateAddress.class))
                .orElse(context.getValue("bgp.addressFamilyIPv6.aggregateAddressesIPv6[i]", AFAggregateAddress.class));
        //@formatter:off
        return 
                allNotNull(afAggregateAddress.getAdvertiseMap(), 
                        afAggregateAddress.getSuppressMap(), 
                        afAggregateAddress.getAttributeMap()) ? 
                                ALL_MAPS
                                : allNotNull(afAggregateAddress.getAdvertiseMap(), afAggregateAddress.getAttributeMap()) ? 
                                        ADVERTISE_ATTRIBUTE_MAP
                                        : allNotNull(afAggregateAddress.getSuppressMap(), afAggregateAddress.getAttributeMap()) ? 
                                                SUPPRESS_ATTRIBUTE_MAP
                                                : allNotNull(afAggregateAddress.getAdvertiseMap(), afAggregateAddress.getSuppressMap()) ? 
                                                        SUPPRESS_ADVERTISE_MAP
                                                        : Objects.nonNull(afAggregateAddress.getAdvertiseMap()) ? 
                                                                ADVERTISE_MAP
                                                                : Objects.nonNull(afAggregateAddress.getSuppressMap()) ? 
                                                                        SUPPRESS_MAP
                                                                        : Objects.nonNull(afAggregateAddress.getAttributeMap()) ? 
                                                                                ATTRIBUTE_MAP
                                                                                : NO_MAPS;
                                                                                //@formatter:on
    }

}
