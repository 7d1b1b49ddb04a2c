/*
 * Builds the list of IPv6 BGP neighbors in the same way as the IPv4 encoder: encodeAll walks the
 * entries at a fixed IPv6 neighbor path, reads the AS number and address, has the inherited encode
 * fill in the shared settings, and then sets those two values. The only IPv6-specific part is the
 * prefix-list filter. The distribute-list and HA-mode hooks are empty, so those fields are never
 * filled in for IPv6 neighbors.
 */
package com.cisco.ngfw.onbox.backend.encoders.bgp.neighbor;

import com.cisco.ngfw.onbox.backend.adapters.SmartCLIReader;
import com.cisco.ngfw.onbox.models.routing.bgp.neighbor.NeighborIPv6;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class NeighborIPv6Encoder extends NeighborBaseEncoder<NeighborIPv6> {

    /**
     * The one IPv6-only collaborator, injected through the constructor next to the shared encoders
     * passed to super.
     */
    private IPV6PrefixListFilterEncoder ipv6PrefixListFilterEncoder;

    @Autowired
    public NeighborIPv6Encoder(NeighborGeneralEncoder neighborGeneralEncoder,
                               NeighborAdvancedEncoder neighborAdvancedEncoder,
                               NeighborRoutesEncoder neighborRoutesEncoder,
                               NeighborTimersEncoder neighborTimersEncoder,
                               NeighborLocalAsEncoder neighborLocalAsEncoder,
                               NeighborRouteMapEncoder neighborRouteMapEncoder,
                               NeighborFilterListEncoder neighborFilterListEncoder,
                               NeighborMaximumPrefixEncoder neighborMaximumPrefixEncoder, IPV6PrefixListFilterEncoder ipv6PrefixListFilterEncoder) {
        super(neighborGeneralEncoder, neighborAdvancedEncoder, neighborRoutesEncoder, neighborTimersEncoder, neighborLocalAsEncoder, neighborRouteMapEncoder,
                neighborFilterListEncoder, neighborMaximumPrefixEncoder);
        this.ipv6PrefixListFilterEncoder = ipv6PrefixListFilterEncoder;
    }

    @Override
    public List<NeighborIPv6> encodeAll(Map<String, String> qualifierContext, SmartCLIReader reader) {
        List<NeighborIPv6> neighborIPv6s = new ArrayList<>();
        while(reader.hasNext("/pseudoBgpAddressFamilyIpv6Neighbor")) {
            // Unlike the IPv4 loop, the AS number is read with getValue and the address with
            // peekValue; changing the order changes which of the two reads happens first on this
            // entry.
            String remoteAs = reader.getValue("/pseudoBgpAddressFamilyIpv6Neighbor", "as-number");
            String remoteIPv6Address = reader.peekValue("/pseudoBgpAddressFamilyIpv6Neighbor", "neighbor-address");
            NeighborIPv6 neighborIPv6 = super.encode(qualifierContext, reader);
            // Applied after super.encode, so these values override any set by the inherited
            // encode.
            neighborIPv6.setRemoteAs(remoteAs);
            neighborIPv6.setIpv6Address(remoteIPv6Address);
            neighborIPv6s.add(neighborIPv6);
        }
        return neighborIPv6s;
    }

    @Override
    protected NeighborIPv6 getNeighborObject() {
        return new NeighborIPv6();
    }

    @Override
    protected void populatePrefixList(SmartCLIReader reader, NeighborIPv6 neighborIPv6) {
        neighborIPv6.setIpv6PrefixListFilter(ipv6PrefixListFilterEncoder.encodeAll(reader));
    }

    /**
     * Left empty, so IPv6 neighbors carry no distribute lists.
     */
    @Override
    protected void populateDistributeList(SmartCLIReader reader, NeighborIPv6 neighborIPv6) {
        //do nothing
    }

    /**
     * Left empty, so IPv6 neighbors carry no HA mode.
     */
    @Override
    protected void haMode(SmartCLIReader reader, NeighborIPv6 entity) {
        //do nothing
    }
}
