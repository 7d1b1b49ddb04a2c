/*
 * Reads IPv6 BGP redistribution entries from a SmartCLIReader and turns each one into a
 * RedistributeProtocol model. encodeAll loops while a "/pseudoIpv6BgpRedistribute" node is next
 * and picks a model from its protocol value. It fills the protocol-specific fields, then passes
 * the model to the inherited encode(boolean, ...) through encodeClassfulProtocol or
 * encodeClasslessProtocol. That boolean chooses which route-map qualifier and which metric encoder
 * the hooks below return. So static, connected and isis use the CIS qualifiers, while ospf uses
 * the OspfProcessId ones.
 */
package com.cisco.ngfw.onbox.backend.encoders.bgp.addressfamily;

import com.cisco.ngfw.onbox.backend.adapters.SmartCLIReader;
import com.cisco.ngfw.onbox.backend.encoders.common.RedistributeProtocolEncoder;
import com.cisco.ngfw.onbox.backend.encoders.ospf.RouteMetricEncoder;
import com.cisco.ngfw.onbox.models.routing.isis.RouteLevel;
import com.cisco.ngfw.onbox.models.routing.redistribute.RedistributeConnected;
import com.cisco.ngfw.onbox.models.routing.redistribute.RedistributeISISIPv6;
import com.cisco.ngfw.onbox.models.routing.redistribute.RedistributeOSPFv3;
import com.cisco.ngfw.onbox.models.routing.redistribute.RedistributeProtocol;
import com.cisco.ngfw.onbox.models.routing.redistribute.RedistributeStatic;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Component
public class BGPRedistributionProtocolIPv6Encoder extends RedistributeProtocolEncoder {

	/**
	 * Metric encoder for the classful path (static, connected, isis). It is built with the same
	 * CIS metric qualifier for both arguments.
	 */
	private RouteMetricEncoder classfulRouteMetricEncoder = new RouteMetricEncoder("/bgpAddressFamilyIpv6RedistributeCISMetric","/bgpAddressFamilyIpv6RedistributeCISMetric");
	/**
	 * Metric encoder for the classless path, which only the ospf branch reaches.
	 */
	private RouteMetricEncoder classlessRouteMetricEncoder = new RouteMetricEncoder("/bgpAddressFamilyIpv6RedistributeOspfProcessIdMetric","/bgpAddressFamilyIpv6RedistributeOspfProcessIdMetric");

    @Override
    public List<RedistributeProtocol> encodeAll(SmartCLIReader reader) {
        // Entries are added in the order the reader yields them. An empty list comes back when no
        // redistribute node is next.
        List<RedistributeProtocol> redistributeProtocols = new ArrayList<>();

        while(reader.hasNext("/pseudoIpv6BgpRedistribute")){

            String protocol = reader.getValue("/pseudoIpv6BgpRedistribute","protocol");
            // The identifier is taken from the same redistribute node as the protocol. Only the
            // ospf branch uses it, as the process id.
            String identifier = reader.peekValue("/pseudoIpv6BgpRedistribute","identifier");

            // Start with protocol name
            switch (protocol){
                // There is no default branch, so a protocol string other than these four adds
                // nothing to the list.
                case "static":
                    redistributeProtocols.add(encodeClassfulProtocol(new RedistributeStatic(),reader));
                    break;

                case "connected":
                    redistributeProtocols.add(encodeClassfulProtocol(new RedistributeConnected(),reader));
                    break;

                case "isis":
                    RedistributeISISIPv6 isis = new RedistributeISISIPv6();
                    // The route level comes from the isis level node, with RouteLevel.LEVEL_2
                    // passed as the fallback value.
                    isis.setRouteLevel(reader.getEnumValue(RouteLevel.class,"/bgpAddressFamilyIpv6RedistributeIsisLevel","route-level",RouteLevel.LEVEL_2));

                    String isisOptions = reader.peekValue("/bgpAddressFamilyIpv6RedistributeIsisLevel","options");
                    // StringUtils.equals is null-safe, so a missing options value gives
                    // includeConnected false. Only the exact text "include-connected" gives true.
                    isis.setIncludeConnected(StringUtils.equals(isisOptions,"include-connected"));

                    redistributeProtocols.add(encodeClassfulProtocol(isis,reader));
                    break;

                case "ospf":
                    RedistributeOSPFv3 ospfv3 = new RedistributeOSPFv3();
                    ospfv3.setProcessId(identifier);
                    // Each match flag is true only when hasNext reports its own qualifier, and the
                    // five checks run one after another against the same reader.
                    ospfv3.setMatchExternal1(reader.hasNext("/redistributeIpv6OspfMatchExternal1"));
                    ospfv3.setMatchExternal2(reader.hasNext("/redistributeIpv6OspfMatchExternal2"));
                    ospfv3.setMatchInternal(reader.hasNext("/redistributeIpv6OspfMatchInternal"));
                    ospfv3.setMatchNssaExternal1(reader.hasNext("/redistributeIpv6OspfMatchNssaExternal1"));
                    ospfv3.setMatchNssaExternal2(reader.hasNext("/redistributeIpv6OspfMatchNssaExternal2"));

                    String ospfOptions = reader.getValue("/bgpAddressFamilyIpv6RedistributeOspfProcessId","options");
                    ospfv3.setIncludeConnected(StringUtils.equals(ospfOptions,"include-connected"));
                    // ospf alone takes the classless path. For it, getRouteMapQualifier(false)
                    // gives "/bgpAddressFamilyIpv6RedistributeOspfProcessIdRouteMap" and
                    // classlessRouteMetricEncoder is used.
                    redistributeProtocols.add(encodeClasslessProtocol(ospfv3,reader));
                    break;

            }
        }
        return redistributeProtocols;
    }


    @Override
    protected <T extends RedistributeProtocol> T encodeClassfulProtocol(T redistributeProtocol, SmartCLIReader reader) {
        // Passes true into the inherited encode, which makes the hooks below return the CIS
        // qualifiers and classfulRouteMetricEncoder.
        return encode(true,redistributeProtocol,reader);
    }

    @Override
    protected <T extends RedistributeProtocol> T encodeClasslessProtocol(T redistributeProtocol, SmartCLIReader reader) {
        return encode(false,redistributeProtocol,reader);
    }

    @Override
    protected String getTagQualifier(boolean classfulProtocol) {
        // Returns null whether the protocol is classful or classless.
        return null;
    }

    @Override
    protected String getSubnetsQualifier(boolean classfulProtocol) {
        // Like getTagQualifier, this returns null whatever the protocol kind.
        return null;
    }

    @Override
    protected String getRouteMapQualifier(boolean classfulProtocol) {
        // For example, true gives "/bgpAddressFamilyIpv6RedistributeCISRouteMap", while false
        // (ospf) gives the OspfProcessId route-map qualifier.
        return classfulProtocol ? "/bgpAddressFamilyIpv6RedistributeCISRouteMap" : "/bgpAddressFamilyIpv6RedistributeOspfProcessIdRouteMap";
    }

    @Override
    protected RouteMetricEncoder getRouteMetricEncoder(boolean classfulProtocol) {
        return classfulProtocol ? classfulRouteMetricEncoder : classlessRouteMetricEncoder;
    }


}
