/*
 * Decodes an IPv4 BGP address family: it tags the pseudo address family as ipv4, runs the shared
 * base sequence with the IPv4 qualifier column, then writes networks, aggregate addresses,
 * distribute lists and neighbors. IPv4 adds auto-summary and a table map to the advanced settings,
 * and these two fields also take part in deciding whether that block is written. A null family
 * writes nothing.
 */
package com.cisco.ngfw.onbox.backend.decoders.bgp.addressfamily;

import com.cisco.ngfw.onbox.backend.adapters.SmartCLIWriter;
import com.cisco.ngfw.onbox.backend.decoders.bgp.neighbor.NeighborIPv4Decoder;
import com.cisco.ngfw.onbox.models.SmartCLIConstants;
import com.cisco.ngfw.onbox.models.routing.bgp.addressfamily.AFIPv4;
import com.cisco.ngfw.onbox.utils.Utils;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AFIPv4Decoder extends AFBaseDecoder<AFIPv4> {

    private AFTableMapDecoder afTableMapDecoder;
    private AFIPv4NetworkDecoder afiPv4NetworkDecoder;

    private AFAggregateAddressIPv4Decoder afAggregateAddressIPv4Decoder;

    private BGPDistributeListDecoder bgpDistributeListDecoder;
    private NeighborIPv4Decoder neighborIPv4Decoder;

    @Autowired
    public AFIPv4Decoder(AFBGPDistanceDecoder afbgpDistanceDecoder, AFMaximumPathsDecoder afMaximumPathsDecoder,
                         AFInjectMapDecoder afInjectMapDecoder,
                         AFTableMapDecoder afTableMapDecoder, AFIPv4NetworkDecoder afiPv4NetworkDecoder,
                         AFAggregateAddressIPv4Decoder afAggregateAddressIPv4Decoder, BGPDistributeListDecoder bgpDistributeListDecoder,
                         NeighborIPv4Decoder neighborIPv4Decoder, BGPRedistributionProtocolIPv4Decoder redistributeProtocolDecoder) {

        super(afbgpDistanceDecoder, afMaximumPathsDecoder, afInjectMapDecoder, redistributeProtocolDecoder);

        this.afTableMapDecoder = afTableMapDecoder;
        this.afiPv4NetworkDecoder = afiPv4NetworkDecoder;

        this.afAggregateAddressIPv4Decoder = afAggregateAddressIPv4Decoder;

        this.bgpDistributeListDecoder = bgpDistributeListDecoder;
        this.neighborIPv4Decoder = neighborIPv4Decoder;
    }

    @Override
    protected void otherGeneralSettings(SmartCLIWriter writer, AFIPv4 entity) {
        //nothing to do, there are no unique ipv4 fields in general settings
    }


    @Override
    protected boolean otherAdvancedSettingsEnabled(AFIPv4 entity) {
        // The result joins the base fields in the anyPresent check, so the table map and
        // auto-summary take part in deciding whether the advanced block is written.
        return Utils.anyPresent(new Object[]{entity.getAfTableMap(), entity.getAutoSummary()});
    }

    /**
     * Called only inside the base class's advanced block, after the shared checkboxes and maximum
     * paths, so auto-summary and the table map are written after them.
     */
    @Override
    protected void otherAdvancedSettings(SmartCLIWriter writer, AFIPv4 entity) {
        //ipv4 specific checkboxes
        writer.enableIfTrue(entity.getAutoSummary(),"/bgpAddressFamilyIpv4AutoSummary");

        //TableMap
        afTableMapDecoder.decode(entity.getAfTableMap(), writer);
    }

    @Override
    public void decode(AFIPv4 entity, SmartCLIWriter writer) {
        // The qualifier table is built anew on each call and only its "IPV4" column is kept,
        // mapping the base class's keys to IPv4 paths. The same map is handed to the
        // aggregate-address and neighbor decoders.
        Map<String,String> qualifierContext = SmartCLIConstants.createBgpQualifiersTable().column("IPV4");

        // BGPDecoder passes the family without checking it, so a null family is skipped here
        // entirely.
        if (null != entity)
        {
            //pseudo address family
            writer.setValue("/pseudoAddressFamily", "ip-protocol", "IPV4".toLowerCase());

            //super class based information
            super.decode(qualifierContext, entity, writer);

            //networks
            afiPv4NetworkDecoder.decode(entity.getNetworks(), writer);

            //aggregate addresses
            afAggregateAddressIPv4Decoder.decode(qualifierContext, entity.getAggregateAddressesIPv4s(), writer);

            //distribute lists
            bgpDistributeListDecoder.decode(entity.getDistributeLists(), writer);

            //neighbors
            neighborIPv4Decoder.decode(qualifierContext, entity.getNeighbors(), writer);
        }
    }
}
