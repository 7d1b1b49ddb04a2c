/*
 * Fills the IPv4 address-family model. It selects the IPv4 column of the BGP qualifier table,
 * reads the IPv4 address-family path, and runs the shared base logic with that column. It then
 * attaches networks, aggregate addresses, neighbors, distribute lists and redistributed protocols
 * from helper encoders working on the same reader. The IPv4-only general and advanced fields are
 * supplied through the base class hooks.
 */
package com.cisco.ngfw.onbox.backend.encoders.bgp.addressfamily;

import com.cisco.ngfw.onbox.backend.adapters.SmartCLIReader;
import com.cisco.ngfw.onbox.backend.encoders.bgp.neighbor.NeighborIPv4Encoder;
import com.cisco.ngfw.onbox.models.SmartCLIConstants;
import com.cisco.ngfw.onbox.models.routing.bgp.addressfamily.AFIPv4;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * This class is responsible for interacting with the mvdb paths to obtain data specific for class {@link AFIPv4}
 */
@Component
public class AFIPv4Encoder extends AFBaseEncoder<AFIPv4>{
    private AFIPv4NetworkEncoder afiPv4NetworkEncoder;
    private AFTableMapEncoder afTableMapEncoder;
    private NeighborIPv4Encoder neighborIPv4Encoder;
    private AFAggregateAddressIPv4Encoder afAggregateAddressIPv4Encoder;
    private BGPDistributeListEncoder bgpDistributeListEncoder;
    private BGPRedistributionProtocolIPv4Encoder bgpRedistributionProtocolIPv4Encoder;

    @Autowired
    public AFIPv4Encoder(AFMaximumPathsEncoder afMaximumPathsEncoder,
                         AFInjectMapEncoder afInjectMapEncoder,
                         AFIPv4NetworkEncoder afiPv4NetworkEncoder,
                         AFTableMapEncoder afTableMapEncoder,
                         NeighborIPv4Encoder neighborIPv4Encoder,
                         AFAggregateAddressIPv4Encoder afAggregateAddressIPv4Encoder,
                         BGPDistributeListEncoder bgpDistributeListEncoder,
                         BGPRedistributionProtocolIPv4Encoder bgpRedistributionProtocolIPv4Encoder,
                         AFBGPDistanceEncoder afbgpDistanceEncoder) {
        super(afMaximumPathsEncoder, afInjectMapEncoder, afbgpDistanceEncoder);
        this.afiPv4NetworkEncoder = afiPv4NetworkEncoder;
        this.afTableMapEncoder = afTableMapEncoder;
        this.neighborIPv4Encoder = neighborIPv4Encoder;
        this.afAggregateAddressIPv4Encoder = afAggregateAddressIPv4Encoder;
        this.bgpDistributeListEncoder = bgpDistributeListEncoder;
        this.bgpRedistributionProtocolIPv4Encoder = bgpRedistributionProtocolIPv4Encoder;
    }

    @Override
    public AFIPv4 encode(SmartCLIReader reader) {
        // The IPV4 column maps each qualifier key used by the base, aggregate and neighbor
        // encoders to the IPv4 path it names.
        Map<String, String> qualifiersContext = SmartCLIConstants.createBgpQualifiersTable().column("IPV4");
        // The address-family path is read before the base encode, so every later lookup on this
        // reader runs after it.
        reader.read("/addressFamilyIpv4");
        AFIPv4 afiPv4 = super.encode(qualifiersContext, reader);
        // The remaining parts are read after the base fields, each by its own encoder sharing this
        // reader; the network, distribute-list and redistribution encoders take no qualifier map.
        afiPv4.setNetworks(afiPv4NetworkEncoder.encodeAll(reader));
        afiPv4.setAggregateAddressesIPv4s(afAggregateAddressIPv4Encoder.encodeAll(qualifiersContext, reader));
        afiPv4.setNeighbors(neighborIPv4Encoder.encodeAll(qualifiersContext, reader));
        afiPv4.setDistributeLists(bgpDistributeListEncoder.encodeAll(reader));
        afiPv4.setRedistributeProtocols(bgpRedistributionProtocolIPv4Encoder.encodeAll(reader));
        return afiPv4;
    }

    @Override
    public AFIPv4 getAddressFamily() {
        return new AFIPv4();
    }

    @Override
    public void generalSpecificFields(SmartCLIReader reader, AFIPv4 afiPv4, Map<String, String> qualifiersContext) {
        // Comparing with the literal first makes a missing state give false instead of throwing,
        // and only the exact value enable turns the trigger on.
        afiPv4.setBgpNextHopTriggerEnable("enable".equals(reader.getValue("/pseudoBgpAddressFamilyIpv4NexthopTrigger", "state")));
        // Unlike the shared fields, these paths are fixed IPv4 strings, so the qualifier map
        // passed in is not consulted here.
        afiPv4.setBgpNextHopTriggerDelay(reader.getIntegerValue("/bgpAddressFamilyIpv4NexthopTriggerDelay", "delay-value", afiPv4.getBgpNextHopTriggerDelay()));
    }

    @Override
    public void advancedSpecificFields(SmartCLIReader reader, AFIPv4 afiPv4) {
        // Auto summary is true only when an entry exists at that path; the table map is then read
        // by its own encoder.
        afiPv4.setAutoSummary(reader.hasNext("/bgpAddressFamilyIpv4AutoSummary"));
        afiPv4.setAfTableMap(afTableMapEncoder.encode(reader));
    }
}
