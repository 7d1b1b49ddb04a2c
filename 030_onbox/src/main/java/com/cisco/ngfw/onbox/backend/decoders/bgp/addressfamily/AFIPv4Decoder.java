/*
 * Writes an IPv4 BGP address-family model into a SmartCLIWriter. decode takes the IPv4 column of
 * the BGP qualifier table and marks the address-family entry as "ipv4". It passes the shared
 * settings to AFBaseDecoder, then hands networks, aggregate addresses, distribute lists and
 * neighbors to their own decoders, in that order. The three overridden hooks add the settings only
 * IPv4 has here: the next-hop trigger, auto-summary and the table map.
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

    /**
     * These decoders handle parts that only the IPv4 family writes or that it writes itself;
     * distance, maximum paths, inject map and redistribution go to the base class instead.
     */
    private AFTableMapDecoder afTableMapDecoder;
    private AFIPv4NetworkDecoder afiPv4NetworkDecoder;
    private AFAggregateAddressIPv4Decoder afAggregateAddressIPv4Decoder;
    private BGPDistributeListDecoder bgpDistributeListDecoder;
    private NeighborIPv4Decoder neighborIPv4Decoder;

    @Autowired
    public AFIPv4Decoder(AFBGPDistanceDecoder afbgpDistanceDecoder,
                         AFMaximumPathsDecoder afMaximumPathsDecoder,
                         AFInjectMapDecoder afInjectMapDecoder,
                         AFTableMapDecoder afTableMapDecoder,
                         AFIPv4NetworkDecoder afiPv4NetworkDecoder,
                         AFAggregateAddressIPv4Decoder afAggregateAddressIPv4Decoder,
                         BGPDistributeListDecoder bgpDistributeListDecoder,
                         NeighborIPv4Decoder neighborIPv4Decoder,
                         BGPRedistributionProtocolIPv4Decoder redistributeProtocolDecoder) {
        super(afbgpDistanceDecoder, afMaximumPathsDecoder, afInjectMapDecoder, redistributeProtocolDecoder);
        this.afTableMapDecoder = afTableMapDecoder;
        this.afiPv4NetworkDecoder = afiPv4NetworkDecoder;
        this.afAggregateAddressIPv4Decoder = afAggregateAddressIPv4Decoder;
        this.bgpDistributeListDecoder = bgpDistributeListDecoder;
        this.neighborIPv4Decoder = neighborIPv4Decoder;
    }

    @Override
    public void decode(AFIPv4 entity, SmartCLIWriter writer) {
        // The IPV4 column maps qualifier keys such as bgpAfBaseInjectMapQualifier to IPv4 paths.
        // The base, aggregate-address and neighbor decoders all get this same map.
        final Map<String, String> qualifierContext = SmartCLIConstants.createBgpQualifiersTable().column("IPV4");
        if (null != entity) {
            writer.duplicateLast("/pseudoAddressFamily");
            // Sets ip-protocol to "ipv4" on the pseudoAddressFamily path, right after
            // duplicateLast on that same path; a null entity writes nothing at all.
            writer.setValue("/pseudoAddressFamily", "ip-protocol", "IPV4".toLowerCase());
            super.decode(qualifierContext, entity, writer);
            afiPv4NetworkDecoder.decode(entity.getNetworks(), writer);
            afAggregateAddressIPv4Decoder.decode(qualifierContext, entity.getAggregateAddressesIPv4s(), writer);
            bgpDistributeListDecoder.decode(entity.getDistributeLists(), writer);
            neighborIPv4Decoder.decode(qualifierContext, entity.getNeighbors(), writer);
        }
    }

    @Override
    protected void otherGeneralSettings(SmartCLIWriter writer, AFIPv4 afiPv4) {
        // The pseudo entry records the trigger as "enable" or "disable", while enableMutual gets
        // the same flag with the enable path and its no- counterpart.
        writer.setValue("/pseudoBgpAddressFamilyIpv4NexthopTrigger", "state",
                        afiPv4.getBgpNextHopTriggerEnable() ? "enable" : "disable");
        writer.enableMutual(afiPv4.getBgpNextHopTriggerEnable(), "/bgpAddressFamilyIpv4NexthopTriggerEnable",
                            "/noBgpAddressFamilyIpv4NexthopTriggerEnable");
        // The delay is written only when the trigger is enabled, so a delay set on a disabled
        // trigger is dropped.
        if (afiPv4.getBgpNextHopTriggerEnable()) {
            writer.setValue("/bgpAddressFamilyIpv4NexthopTriggerDelay", "delay-value",
                    afiPv4.getBgpNextHopTriggerDelay());
        }
    }

    @Override
    protected void otherAdvancedSettings(SmartCLIWriter writer, AFIPv4 afiPv4) {
        writer.enableIfTrue(afiPv4.getAutoSummary(), "/bgpAddressFamilyIpv4AutoSummary");
        // AFTableMapDecoder writes nothing for a null table map.
        afTableMapDecoder.decode(afiPv4.getAfTableMap(), writer);
    }

    @Override
    protected boolean otherAdvancedSettingsEnabled(AFIPv4 afiPv4) {
        // True when the table map or the auto-summary value is present; these are the two settings
        // that otherAdvancedSettings writes.
        return Utils.anyPresent(afiPv4.getAfTableMap(), afiPv4.getAutoSummary());
    }

}
