/*
 * Turns pending IPv4 BGP redistribute entries into RedistributeProtocol objects. encodeAll reads
 * each entry's protocol and identifier, builds the matching subtype, and passes it to the base
 * RedistributeProtocolEncoder through either the classful or the classless path. The overridden
 * hooks supply the route-map qualifier and metric encoder for each path. The rip, static,
 * connected and isis entries take the classful path; ospf and eigrp take the classless one.
 */
package com.cisco.ngfw.onbox.backend.encoders.bgp.addressfamily;

import com.cisco.ngfw.onbox.backend.adapters.SmartCLIReader;
import com.cisco.ngfw.onbox.backend.encoders.common.RedistributeProtocolEncoder;
import com.cisco.ngfw.onbox.backend.encoders.ospf.RouteMetricEncoder;
import com.cisco.ngfw.onbox.models.routing.isis.RouteLevel;
import com.cisco.ngfw.onbox.models.routing.redistribute.RedistributeConnected;
import com.cisco.ngfw.onbox.models.routing.redistribute.RedistributeEIGRP;
import com.cisco.ngfw.onbox.models.routing.redistribute.RedistributeISIS;
import com.cisco.ngfw.onbox.models.routing.redistribute.RedistributeOSPF;
import com.cisco.ngfw.onbox.models.routing.redistribute.RedistributeProtocol;
import com.cisco.ngfw.onbox.models.routing.redistribute.RedistributeRIP;
import com.cisco.ngfw.onbox.models.routing.redistribute.RedistributeStatic;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class BGPRedistributionProtocolIPv4Encoder extends RedistributeProtocolEncoder {

    /**
     * Metric encoder for the classful path; both constructor arguments are the same CISR metric
     * qualifier.
     */
    private RouteMetricEncoder classfulRouteMetricEncoder = new RouteMetricEncoder("/bgpAddressFamilyIpv4RedistributeCISRMetric", "/bgpAddressFamilyIpv4RedistributeCISRMetric");

    /**
     * Metric encoder for the classless path, built the same way from the EOProcessId metric
     * qualifier.
     */
    private RouteMetricEncoder classlessRouteMetricEncoder = new RouteMetricEncoder("/bgpAddressFamilyIpv4RedistributeEOProcessIdMetric", "/bgpAddressFamilyIpv4RedistributeEOProcessIdMetric");

    @Override
    public List<RedistributeProtocol> encodeAll(SmartCLIReader reader) {
        List<RedistributeProtocol> redistributeProtocols = new ArrayList<>();
        while (reader.hasNext("/pseudoIpv4BgpRedistribute")) {
            String protocol = reader.getValue("/pseudoIpv4BgpRedistribute", "protocol");
            // Peeked for every entry but used only by ospf, as its process id, and by eigrp, as
            // its AS number.
            String identifier = reader.peekValue("/pseudoIpv4BgpRedistribute", "identifier");
            // Switching on a null protocol throws NullPointerException, and because there is no
            // default branch, a protocol not listed here adds nothing to the result.
            switch (protocol) {
                case "rip":
                    redistributeProtocols.add(encodeClassfulProtocol(new RedistributeRIP(), reader));
                    break;
                case "static":
                    redistributeProtocols.add(encodeClassfulProtocol(new RedistributeStatic(), reader));
                    break;
                case "connected":
                    redistributeProtocols.add(encodeClassfulProtocol(new RedistributeConnected(), reader));
                    break;
                case "isis":
                    RedistributeISIS isis = new RedistributeISIS();
                    // The isis route level comes from its own qualifier, with RouteLevel.LEVEL_2
                    // passed as the default argument.
                    isis.setRouteLevel(reader.getEnumValue(RouteLevel.class, "/bgpAddressFamilyIpv4RedistributeIsisLevel", "route-level", RouteLevel.LEVEL_2));
                    redistributeProtocols.add(encodeClassfulProtocol(isis, reader));
                    break;
                case "ospf":
                    RedistributeOSPF ospf = new RedistributeOSPF();
                    ospf.setProcessId(identifier);
                    redistributeProtocols.add(encodeClasslessProtocol(ospf, reader));
                    // Each match flag is a hasNext test made after the classless encode, so it is
                    // true only when that match qualifier is pending at the reader's position at
                    // that point.
                    ospf.setMatchExternal1(reader.hasNext("/bgpAddressFamilyIpv4RedistributeOspfMatchExternal1"));
                    ospf.setMatchExternal2(reader.hasNext("/bgpAddressFamilyIpv4RedistributeOspfMatchExternal2"));
                    ospf.setMatchInternal(reader.hasNext("/bgpAddressFamilyIpv4RedistributeOspfMatchInternal"));
                    ospf.setMatchNssaExternal1(reader.hasNext("/bgpAddressFamilyIpv4RedistributeOspfMatchNssaExternal1"));
                    ospf.setMatchNssaExternal2(reader.hasNext("/bgpAddressFamilyIpv4RedistributeOspfMatchNssaExternal2"));
                    break;
                case "eigrp":
                    RedistributeEIGRP eigrp = new RedistributeEIGRP();
                    eigrp.setAsNumber(identifier);
                    redistributeProtocols.add(encodeClasslessProtocol(eigrp, reader));
                    break;
            }
        }
        return redistributeProtocols;
    }

    @Override
    protected String getTagQualifier(boolean classfulProtocol) {
        // Returns null for both paths, so this encoder supplies no tag qualifier.
        return null;
    }

    @Override
    protected String getSubnetsQualifier(boolean classfulProtocol) {
        // Likewise returns null for both paths.
        return null;
    }

    @Override
    protected <T extends RedistributeProtocol> T encodeClassfulProtocol(T redistributeProtocol, SmartCLIReader reader) {
        // The value true marks the classful path; for that flag, getRouteMapQualifier returns the
        // CIS route-map qualifier and getRouteMetricEncoder returns classfulRouteMetricEncoder.
        return encode(true, redistributeProtocol, reader);
    }

    @Override
    protected <T extends RedistributeProtocol> T encodeClasslessProtocol(T redistributeProtocol, SmartCLIReader reader) {
        return encode(false, redistributeProtocol, reader);
    }

    @Override
    protected String getRouteMapQualifier(boolean classfulProtocol) {
        // For example, eigrp goes through encodeClasslessProtocol with false, which maps here to
        // the EOProcessId route-map qualifier and, below, to classlessRouteMetricEncoder.
        return classfulProtocol ? "/bgpAddressFamilyIpv4RedistributeCISRouteMap" : "/bgpAddressFamilyIpv4RedistributeEOProcessIdRouteMap";
    }

    @Override
    protected RouteMetricEncoder getRouteMetricEncoder(boolean classfulProtocol) {
        return classfulProtocol ? classfulRouteMetricEncoder : classlessRouteMetricEncoder;
    }
}
