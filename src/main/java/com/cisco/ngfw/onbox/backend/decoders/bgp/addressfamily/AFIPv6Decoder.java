/*
 * Decodes an IPv6 BGP address family: it tags the pseudo address family as ipv6, runs the shared
 * base sequence with the IPv6 qualifier column, then writes aggregate addresses, neighbors and
 * networks, in that order. In IPv4 the networks come first instead. IPv6 has no fields of its own
 * in general or advanced settings, so its hooks write nothing and report false. A null family
 * writes nothing.
 */
package com.cisco.ngfw.onbox.backend.decoders.bgp.addressfamily;

import com.cisco.ngfw.onbox.backend.adapters.SmartCLIWriter;
import com.cisco.ngfw.onbox.backend.decoders.bgp.neighbor.NeighborIPv6Decoder;
import com.cisco.ngfw.onbox.models.SmartCLIConstants;
import com.cisco.ngfw.onbox.models.routing.bgp.addressfamily.AFIPv6;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AFIPv6Decoder extends AFBaseDecoder<AFIPv6> {
    private AFAggregateAddressIPv6Decoder afAggregateAddressIPv6Decoder;
    private AFIPv6NetworkDecoder afiPv6NetworkDecoder;
    private NeighborIPv6Decoder neighborIPv6Decoder;

    @Autowired
    public AFIPv6Decoder(AFBGPDistanceDecoder afbgpDistanceDecoder, AFMaximumPathsDecoder afMaximumPathsDecoder,
                         AFInjectMapDecoder afInjectMapDecoder, NeighborIPv6Decoder neighborIPv6Decoder,
                         AFIPv6NetworkDecoder afiPv6NetworkDecoder, AFAggregateAddressIPv6Decoder afAggregateAddressIPv6Decoder,
                         BGPRedistributionProtocolIPv6Decoder redistributeProtocolDecoder) {
        super(afbgpDistanceDecoder, afMaximumPathsDecoder, afInjectMapDecoder, redistributeProtocolDecoder);
        this.afiPv6NetworkDecoder = afiPv6NetworkDecoder;
        this.afAggregateAddressIPv6Decoder = afAggregateAddressIPv6Decoder;
        this.neighborIPv6Decoder = neighborIPv6Decoder;
    }

    @Override
    protected boolean otherAdvancedSettingsEnabled(AFIPv6 entity) {
        // Returns a constant false; IPv6 adds no advanced fields of its own to the base check.
        return false;
    }

    @Override
    protected void otherGeneralSettings(SmartCLIWriter writer, AFIPv6 entity) {
        //nothing to do, there are no unique ipv6 fields in general settings
    }

    @Override
    protected void otherAdvancedSettings(SmartCLIWriter writer, AFIPv6 entity) {

        //There are no specific ipv6 checkboxes in the advanced settings
    }

    @Override
    public void decode(AFIPv6 entity, SmartCLIWriter writer) {
        // As in IPv4, a fresh qualifier table is built on each call and only its "IPV6" column is
        // used, shared with the aggregate-address and neighbor decoders.
        Map<String,String> qualifierContext = SmartCLIConstants.createBgpQualifiersTable().column("IPV6");

        // The null check comes after the map is built, so a null family still builds the table but
        // writes nothing.
        if (null != entity)
        {
            //pseudo ip protocol setter
            writer.setValue("/pseudoAddressFamily", "ip-protocol", "IPV6".toLowerCase());

            //super class based information
            super.decode(qualifierContext, entity, writer);

            //add aggregate addresses
            afAggregateAddressIPv6Decoder.decode(qualifierContext, entity.getAggregateAddressesIPv6(), writer);

            //neighbors
            neighborIPv6Decoder.decode(qualifierContext, entity.getNeighbors(), writer);

            //networks
            afiPv6NetworkDecoder.decode(entity.getNetworks(), writer);
        }
    }
}
