/*
 * Does for the BGP IPv6 address family what the IPv4 redistribution decoder does: decode
 * duplicates the pseudo IPv6 redistribute entry, writes the protocol and identifier on it, and
 * sets per-protocol qualifiers. Connected, static and IS-IS go through the classful follow-up.
 * OSPFv3 is the only classless branch and carries its process ID as identifier. Unlike the IPv4
 * decoder, only connected and static enable the CIS qualifier, and both IS-IS and OSPFv3 can add
 * an include-connected option.
 */
package com.cisco.ngfw.onbox.backend.decoders.bgp.addressfamily;

import com.cisco.ngfw.onbox.backend.adapters.SmartCLIWriter;
import com.cisco.ngfw.onbox.backend.decoders.common.RedistributeProtocolDecoder;
import com.cisco.ngfw.onbox.backend.decoders.ospf.RouteMetricDecoder;
import com.cisco.ngfw.onbox.models.routing.redistribute.RedistributeConnected;
import com.cisco.ngfw.onbox.models.routing.redistribute.RedistributeISISIPv6;
import com.cisco.ngfw.onbox.models.routing.redistribute.RedistributeOSPFv3;
import com.cisco.ngfw.onbox.models.routing.redistribute.RedistributeProtocol;
import com.cisco.ngfw.onbox.models.routing.redistribute.RedistributeStatic;

import org.springframework.stereotype.Component;

@Component
public class BGPRedistributionProtocolIPv6Decoder extends RedistributeProtocolDecoder{

    /**
     * Metric decoder for the classless OSPFv3 branch; the OSPF process-ID metric qualifier is
     * passed as both arguments.
     */
    private RouteMetricDecoder classlessRouteMetricDecoder =
            new RouteMetricDecoder("/bgpAddressFamilyIpv6RedistributeOspfProcessIdMetric", "/bgpAddressFamilyIpv6RedistributeOspfProcessIdMetric");
    /**
     * Metric decoder for the classful branches (connected, static, IS-IS), built on the CIS metric
     * qualifier.
     */
    private RouteMetricDecoder classfulRouteMetricDecoder =
            new RouteMetricDecoder("/bgpAddressFamilyIpv6RedistributeCISMetric", "/bgpAddressFamilyIpv6RedistributeCISMetric");

    @Override
    public void decode(RedistributeProtocol redistributeProtocol, SmartCLIWriter writer) {
        typedDecode(redistributeProtocol, writer)
                .apply(() -> writer.duplicateLast("/pseudoIpv6BgpRedistribute"))
                .when(RedistributeConnected.class, () -> {
                    writer.setValue("/pseudoIpv6BgpRedistribute", "protocol", "connected");
                    writer.setValue("/pseudoIpv6BgpRedistribute", "identifier", "none");
                    writer.enable("/bgpAddressFamilyIpv6RedistributeCIS");
                }, this::decodeClassfulProtocol)
                .when(RedistributeStatic.class, () -> {
                    writer.setValue("/pseudoIpv6BgpRedistribute", "protocol", "static");
                    writer.setValue("/pseudoIpv6BgpRedistribute", "identifier", "none");
                    writer.enable("/bgpAddressFamilyIpv6RedistributeCIS");
                }, this::decodeClassfulProtocol)
                .when(RedistributeISISIPv6.class, isis -> {
                    // The IS-IS branch enables no CIS qualifier; its settings go on the IS-IS
                    // level qualifier instead.
                    writer.setValue("/pseudoIpv6BgpRedistribute", "protocol", "isis");
                    writer.setValue("/pseudoIpv6BgpRedistribute", "identifier", "none");

                    writer.setValue("/bgpAddressFamilyIpv6RedistributeIsisLevel", "route-level", isis.getRouteLevel());
                    // The options value is "include-connected" when the flag is true and null
                    // otherwise, so includeConnected false writes null.
                    writer.setValue("/bgpAddressFamilyIpv6RedistributeIsisLevel", "options",
                            isTrue(isis.getIncludeConnected()) ? "include-connected" : null);
                }, this::decodeClassfulProtocol)
                .when(RedistributeOSPFv3.class, ospfv3 -> {
                    // The protocol name written is "ospf", the same as on IPv4, not "ospfv3".
                    writer.setValue("/pseudoIpv6BgpRedistribute", "protocol", "ospf");
                    writer.setValue("/pseudoIpv6BgpRedistribute", "identifier", ospfv3.getProcessId());

                    // These match qualifiers have no bgpAddressFamily prefix, unlike every other
                    // qualifier in this class.
                    writer.enableIfTrue(ospfv3.getMatchExternal1(), "/redistributeIpv6OspfMatchExternal1");
                    writer.enableIfTrue(ospfv3.getMatchExternal2(), "/redistributeIpv6OspfMatchExternal2");
                    writer.enableIfTrue(ospfv3.getMatchInternal(), "/redistributeIpv6OspfMatchInternal");
                    writer.enableIfTrue(ospfv3.getMatchNssaExternal1(), "/redistributeIpv6OspfMatchNssaExternal1");
                    writer.enableIfTrue(ospfv3.getMatchNssaExternal2(), "/redistributeIpv6OspfMatchNssaExternal2");

                    // The process-ID qualifier is enabled after the match flags and then gets the
                    // same include-connected rule as IS-IS.
                    writer.enable("/bgpAddressFamilyIpv6RedistributeOspfProcessId");
                    writer.setValue("/bgpAddressFamilyIpv6RedistributeOspfProcessId", "options",
                            isTrue(ospfv3.getIncludeConnected()) ? "include-connected" : null);
                }, this::decodeClasslessProtocol);
    }

    @Override
    protected void decodeClassfulProtocol(RedistributeProtocol redistributeProtocol, SmartCLIWriter writer) {
        decode(true, redistributeProtocol, writer);
    }

    @Override
    protected void decodeClasslessProtocol(RedistributeProtocol redistributeProtocol, SmartCLIWriter writer) {
        decode(false, redistributeProtocol, writer);
    }

    @Override
    protected String getTagQualifier(boolean classfulProtocol) {
        return null;
    }

    @Override
    protected String getSubnetsQualifier(boolean classfulProtocol) {
        return null;
    }

    @Override
    protected String getRouteMapQualifier(boolean classfulProtocol) {
        return classfulProtocol ? "/bgpAddressFamilyIpv6RedistributeCISRouteMap"
                : "/bgpAddressFamilyIpv6RedistributeOspfProcessIdRouteMap";
    }

    @Override
    protected RouteMetricDecoder getRouteMetricDecoder(boolean classfulProtocol) {
        // Classful and classless metrics use separate decoders, so each is written to its own
        // metric qualifier.
        return classfulProtocol ? classfulRouteMetricDecoder : classlessRouteMetricDecoder;
    }

}
