/*
 * Translates a BGP IPv4 address-family redistribution model into SmartCLIWriter settings. decode
 * first calls duplicateLast on the pseudo redistribute entry. It then writes the protocol name and
 * identifier onto that entry and enables one of two qualifiers: CISR for connected, static, RIP
 * and IS-IS, or EOProcessId for EIGRP and OSPF. Each branch then hands the model to the inherited
 * decode(boolean, ...) through the classful or classless wrapper. The getters at the bottom supply
 * this class's qualifiers for that boolean: no tag or subnets qualifier, and one route-map
 * qualifier and metric decoder per kind.
 */
package com.cisco.ngfw.onbox.backend.decoders.bgp.addressfamily;

import com.cisco.ngfw.onbox.backend.adapters.SmartCLIWriter;
import com.cisco.ngfw.onbox.backend.decoders.common.RedistributeProtocolDecoder;
import com.cisco.ngfw.onbox.backend.decoders.ospf.RouteMetricDecoder;
import com.cisco.ngfw.onbox.models.routing.redistribute.RedistributeConnected;
import com.cisco.ngfw.onbox.models.routing.redistribute.RedistributeEIGRP;
import com.cisco.ngfw.onbox.models.routing.redistribute.RedistributeISIS;
import com.cisco.ngfw.onbox.models.routing.redistribute.RedistributeOSPF;
import com.cisco.ngfw.onbox.models.routing.redistribute.RedistributeProtocol;
import com.cisco.ngfw.onbox.models.routing.redistribute.RedistributeRIP;
import com.cisco.ngfw.onbox.models.routing.redistribute.RedistributeStatic;

import org.springframework.stereotype.Component;

@Component
public class BGPRedistributionProtocolIPv4Decoder extends RedistributeProtocolDecoder {

    /**
     * Metric decoder for the classless branches (EIGRP, OSPF); the EOProcessId metric qualifier is
     * passed as both constructor arguments.
     */
    private RouteMetricDecoder classlessRouteMetricDecoder =
            new RouteMetricDecoder("/bgpAddressFamilyIpv4RedistributeEOProcessIdMetric", "/bgpAddressFamilyIpv4RedistributeEOProcessIdMetric");
    /**
     * Metric decoder for the classful branches (connected, static, RIP, IS-IS), built the same way
     * on the CISR metric qualifier.
     */
    private RouteMetricDecoder classfulRouteMetricDecoder =
            new RouteMetricDecoder("/bgpAddressFamilyIpv4RedistributeCISRMetric", "/bgpAddressFamilyIpv4RedistributeCISRMetric");

    @Override
    public void decode(RedistributeProtocol redistributeProtocol, SmartCLIWriter writer) {
        // Each when pairs a model class with its writer settings and with a classful or classless
        // follow-up decode that receives the same model and writer.
        typedDecode(redistributeProtocol, writer)
                .apply(() -> writer.duplicateLast("/pseudoIpv4BgpRedistribute"))
                .when(RedistributeConnected.class, () -> {
                    // Protocols without an instance number write the literal "none" as identifier;
                    // only the EIGRP and OSPF branches write a real value.
                    writer.setValue("/pseudoIpv4BgpRedistribute", "protocol", "connected");
                    writer.setValue("/pseudoIpv4BgpRedistribute", "identifier", "none");
                    writer.enable("/bgpAddressFamilyIpv4RedistributeCISR");
                }, this::decodeClassfulProtocol)
                .when(RedistributeStatic.class, () -> {
                    writer.setValue("/pseudoIpv4BgpRedistribute", "protocol", "static");
                    writer.setValue("/pseudoIpv4BgpRedistribute", "identifier", "none");
                    writer.enable("/bgpAddressFamilyIpv4RedistributeCISR");
                }, this::decodeClassfulProtocol)
                .when(RedistributeRIP.class, () -> {
                    writer.setValue("/pseudoIpv4BgpRedistribute", "protocol", "rip");
                    writer.setValue("/pseudoIpv4BgpRedistribute", "identifier", "none");
                    writer.enable("/bgpAddressFamilyIpv4RedistributeCISR");
                }, this::decodeClassfulProtocol)
                .when(RedistributeISIS.class, isis -> {
                    writer.setValue("/pseudoIpv4BgpRedistribute", "protocol", "isis");
                    writer.setValue("/pseudoIpv4BgpRedistribute", "identifier", "none");
                    writer.enable("/bgpAddressFamilyIpv4RedistributeCISR");

                    // IS-IS is the only classful branch with an extra field: its route level goes
                    // on a separate IS-IS level qualifier.
                    writer.setValue("/bgpAddressFamilyIpv4RedistributeIsisLevel", "route-level", isis.getRouteLevel());
                }, this::decodeClassfulProtocol)
                .when(RedistributeEIGRP.class, eigrp -> {
                    writer.setValue("/pseudoIpv4BgpRedistribute", "protocol", "eigrp");
                    // EIGRP is identified by its AS number; OSPF below uses its process ID.
                    writer.setValue("/pseudoIpv4BgpRedistribute", "identifier", eigrp.getAsNumber());
                    writer.enable("/bgpAddressFamilyIpv4RedistributeEOProcessId");
                }, this::decodeClasslessProtocol)
                .when(RedistributeOSPF.class, ospf -> {
                    writer.setValue("/pseudoIpv4BgpRedistribute", "protocol", "ospf");
                    writer.setValue("/pseudoIpv4BgpRedistribute", "identifier", ospf.getProcessId());
                    writer.enable("/bgpAddressFamilyIpv4RedistributeEOProcessId");

                    // Each of the five OSPF route types has its own match qualifier, toggled by
                    // its own flag, so any combination of them can be written.
                    writer.enableIfTrue(ospf.getMatchExternal1(), "/bgpAddressFamilyIpv4RedistributeOspfMatchExternal1");
                    writer.enableIfTrue(ospf.getMatchExternal2(), "/bgpAddressFamilyIpv4RedistributeOspfMatchExternal2");
                    writer.enableIfTrue(ospf.getMatchInternal(), "/bgpAddressFamilyIpv4RedistributeOspfMatchInternal");
                    writer.enableIfTrue(ospf.getMatchNssaExternal1(), "/bgpAddressFamilyIpv4RedistributeOspfMatchNssaExternal1");
                    writer.enableIfTrue(ospf.getMatchNssaExternal2(), "/bgpAddressFamilyIpv4RedistributeOspfMatchNssaExternal2");
                }, this::decodeClasslessProtocol);
    }

    /**
     * Calls the inherited decode with true, which selects the CISR route-map qualifier and the
     * classful metric decoder below.
     */
    @Override
    protected void decodeClassfulProtocol(RedistributeProtocol redistributeProtocol, SmartCLIWriter writer) {
        decode(true, redistributeProtocol, writer);
    }

    /**
     * Calls the inherited decode with false, which selects the EOProcessId qualifiers instead.
     */
    @Override
    protected void decodeClasslessProtocol(RedistributeProtocol redistributeProtocol, SmartCLIWriter writer) {
        decode(false, redistributeProtocol, writer);
    }

    /**
     * This decoder has no tag qualifier for either kind, so null is returned whatever the flag.
     */
    @Override
    protected String getTagQualifier(boolean classfulProtocol) {
        return null;
    }

    /**
     * Likewise, no subnets qualifier is supplied for either kind.
     */
    @Override
    protected String getSubnetsQualifier(boolean classfulProtocol) {
        return null;
    }

    @Override
    protected String getRouteMapQualifier(boolean classfulProtocol) {
        return classfulProtocol ? "/bgpAddressFamilyIpv4RedistributeCISRouteMap" : "/bgpAddressFamilyIpv4RedistributeEOProcessIdRouteMap";
    }

    @Override
    protected RouteMetricDecoder getRouteMetricDecoder(boolean classfulProtocol) {
        // Returns the matching field, so classful and classless metrics are written to different
        // qualifiers.
        return classfulProtocol ? classfulRouteMetricDecoder : classlessRouteMetricDecoder;
    }
}
