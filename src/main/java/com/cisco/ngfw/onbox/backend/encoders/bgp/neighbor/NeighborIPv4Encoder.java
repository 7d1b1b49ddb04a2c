/*
 * Builds the list of IPv4 BGP neighbors. encodeAll walks the entries at a fixed neighbor path; for
 * each it reads the address and AS number, lets the inherited encode build the neighbor from the
 * shared general, advanced, route, timer, local-AS, route-map, filter-list and maximum-prefix
 * encoders, then fills in the address and AS. The overridden hooks add what only IPv4 has: a new
 * NeighborIPv4 object, prefix-list filters, distribute lists and the HA mode.
 */
package com.cisco.ngfw.onbox.backend.encoders.bgp.neighbor;

import com.cisco.ngfw.onbox.backend.adapters.SmartCLIReader;
import com.cisco.ngfw.onbox.models.routing.bgp.neighbor.NeighborIPv4;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class NeighborIPv4Encoder extends NeighborBaseEncoder<NeighborIPv4> {

    /**
     * IPv4-only collaborators, kept here because NeighborBaseEncoder receives only the encoders
     * both address families share.
     */
    private NeighborDistributeListEncoder neighborDistributeListEncoder;
    private IPV4PrefixListFilterEncoder ipv4PrefixListFilterEncoder;
    private NeighborHAModeEncoder neighborHAModeEncoder;

    @Autowired
    public NeighborIPv4Encoder(NeighborGeneralEncoder neighborGeneralEncoder,
                               NeighborAdvancedEncoder neighborAdvancedEncoder,
                               NeighborRoutesEncoder neighborRoutesEncoder,
                               NeighborTimersEncoder neighborTimersEncoder,
                               NeighborLocalAsEncoder neighborLocalAsEncoder,
                               NeighborRouteMapEncoder neighborRouteMapEncoder,
                               NeighborFilterListEncoder neighborFilterListEncoder,
                               NeighborMaximumPrefixEncoder neighborMaximumPrefixEncoder,
                               NeighborDistributeListEncoder neighborDistributeListEncoder, IPV4PrefixListFilterEncoder ipv4PrefixListFilterEncoder,
                               NeighborHAModeEncoder neighborHAModeEncoder) {
        super(neighborGeneralEncoder, neighborAdvancedEncoder, neighborRoutesEncoder, neighborTimersEncoder, neighborLocalAsEncoder, neighborRouteMapEncoder,
                neighborFilterListEncoder, neighborMaximumPrefixEncoder);
        this.neighborDistributeListEncoder = neighborDistributeListEncoder;
        this.ipv4PrefixListFilterEncoder = ipv4PrefixListFilterEncoder;
        this.neighborHAModeEncoder = neighborHAModeEncoder;
    }


    @Override
    public List<NeighborIPv4> encodeAll(Map<String, String> qualifierContext, SmartCLIReader reader) {
        List<NeighborIPv4> neighborIPv4s = new ArrayList<>();
        // The neighbor path is fixed rather than taken from the qualifier context, while the
        // context is still passed on to super.encode for the sub-encoders.
        while(reader.hasNext("/pseudoBgpAddressFamilyIpv4Neighbor")) {
            // The address is read with getValue and the AS number with peekValue before
            // super.encode runs, so both come from the same neighbor entry that the sub-encoders
            // then read from.
            String remoteIPv4Address = reader.getValue("/pseudoBgpAddressFamilyIpv4Neighbor", "neighbor-address");
            String remoteAs = reader.peekValue("/pseudoBgpAddressFamilyIpv4Neighbor", "as-number");
            NeighborIPv4 neighborIPv4 = super.encode(qualifierContext, reader);
            // Set after super.encode returns, so these values win over anything the inherited
            // encode may have put in the same fields.
            neighborIPv4.setRemoteAs(remoteAs);
            neighborIPv4.setIpv4Address(remoteIPv4Address);
            neighborIPv4s.add(neighborIPv4);
        }
        return neighborIPv4s;
    }

    /**
     * Supplies the concrete neighbor type for the inherited encode.
     */
    @Override
    protected NeighborIPv4 getNeighborObject() {
        return new NeighborIPv4();
    }

    @Override
    protected void populatePrefixList(SmartCLIReader reader, NeighborIPv4 neighborIPv4) {
        // The filter, distribute-list and HA-mode encoders take only the reader, so they read from
        // the reader's current position, not from qualifier paths.
        neighborIPv4.setIpv4PrefixListFilter(ipv4PrefixListFilterEncoder.encodeAll(reader));
    }

    @Override
    protected void populateDistributeList(SmartCLIReader reader, NeighborIPv4 neighborIPv4) {
        neighborIPv4.setNeighborDistributeLists(neighborDistributeListEncoder.encodeAll(reader));
    }

    /**
     * Uses the fixed graceful-restart path read by NeighborHAModeEncoder.
     */
    @Override
    protected void haMode(SmartCLIReader reader, NeighborIPv4 entity) {
        entity.setNeighborHAMode(neighborHAModeEncoder.encode(reader));
    }
}
