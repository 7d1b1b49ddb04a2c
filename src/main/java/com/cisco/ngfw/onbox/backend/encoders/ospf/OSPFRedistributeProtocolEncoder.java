/*
 * Turns each /pseudoRedistribute entry into a typed redistribute model chosen by its protocol
 * string, then hands the shared fields to the inherited encode together with a boolean classful
 * flag. rip, static, connected and isis pass true, and ospf, bgp and eigrp pass false. The
 * overridden getters map that flag to the CSR-family or EOB-family qualifiers for tag, subnets and
 * route map, and to the matching metric encoder.
 */
package com.cisco.ngfw.onbox.backend.encoders.ospf;

import com.cisco.ngfw.onbox.backend.adapters.SmartCLIReader;
import com.cisco.ngfw.onbox.backend.encoders.common.RedistributeProtocolEncoder;
import com.cisco.ngfw.onbox.models.routing.isis.RouteLevel;
import com.cisco.ngfw.onbox.models.routing.redistribute.RedistributeBGP;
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
public class OSPFRedistributeProtocolEncoder extends RedistributeProtocolEncoder {
    /**
     * Holds one metric encoder per qualifier family; each reads both its value and its type from
     * the same qualifier given in the constructor.
     */
    private RouteMetricEncoder classfulRouteMetricEncoder;
    private RouteMetricEncoder classlessRouteMetricEncoder;

    public OSPFRedistributeProtocolEncoder() {
        this.classfulRouteMetricEncoder = new RouteMetricEncoder("/redistributeCSRMetric", "/redistributeCSRMetric");
        this.classlessRouteMetricEncoder = new RouteMetricEncoder("/redistributeEOBMetric", "/redistributeEOBMetric");
    }

    @Override
    public List<RedistributeProtocol> encodeAll(final SmartCLIReader reader) {
        final List<RedistributeProtocol> redistributeProtocols = new ArrayList<>();
        // Each pass handles one entry: protocol comes from getValue and identifier from peekValue.
        // Only ospf uses the identifier, as its process id, and bgp and eigrp use it as the AS
        // number.
        while (reader.hasNext("/pseudoRedistribute")) {
            final String protocol = reader.getValue("/pseudoRedistribute", "protocol");
            final String identifier = reader.peekValue("/pseudoRedistribute", "identifier");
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
                    // For isis, the route level is read from a separate /redistributeIsisLevel
                    // entry before the shared classful fields are filled.
                    final RedistributeISIS isis = new RedistributeISIS();
                    isis.setRouteLevel(reader.getEnumValue(RouteLevel.class, "/redistributeIsisLevel", "route-level"));
                    redistributeProtocols.add(encodeClassfulProtocol(isis, reader));
                    break;
                case "ospf":
                    final RedistributeOSPF ospf = new RedistributeOSPF();
                    ospf.setProcessId(identifier);
                    // The object goes into the list before its match flags are set; the list holds
                    // the same reference, so the flags set below still show in the returned
                    // element.
                    redistributeProtocols.add(encodeClasslessProtocol(ospf, reader));
                    // Each flag is true only when hasNext finds its own entry; for example, only
                    // /redistributeOspfMatchInternal present gives matchInternal true and the
                    // other four false.
                    ospf.setMatchExternal1(reader.hasNext("/redistributeOspfMatchExternal1"));
                    ospf.setMatchExternal2(reader.hasNext("/redistributeOspfMatchExternal2"));
                    ospf.setMatchInternal(reader.hasNext("/redistributeOspfMatchInternal"));
                    ospf.setMatchNssaExternal1(reader.hasNext("/redistributeOspfMatchNssaExternal1"));
                    ospf.setMatchNssaExternal2(reader.hasNext("/redistributeOspfMatchNssaExternal2"));
                    break;
                case "bgp":
                    final RedistributeBGP bgp = new RedistributeBGP();
                    bgp.setAsNumber(identifier);
                    redistributeProtocols.add(encodeClasslessProtocol(bgp, reader));
                    break;
                case "eigrp":
                    final RedistributeEIGRP eigrp = new RedistributeEIGRP();
                    eigrp.setAsNumber(identifier);
                    redistributeProtocols.add(encodeClasslessProtocol(eigrp, reader));
                    break;
                // Any protocol other than the seven listed adds nothing, so an entry with protocol
                // "rip2" produces no list element.
                default:
                    break;
            }
        }
        return redistributeProtocols;
    }

    @Override
    protected <T extends RedistributeProtocol> T encodeClassfulProtocol(T redistributeProtocol, final SmartCLIReader reader) {
        // Passes true as the classful flag to the inherited encode; for true, the getters below
        // return the CSR-family qualifiers and classfulRouteMetricEncoder.
        return encode(true, redistributeProtocol, reader);
    }

    @Override
    protected <T extends RedistributeProtocol> T encodeClasslessProtocol(T redistributeProtocol, final SmartCLIReader reader) {
        // Passes false to the inherited encode; for false, the getters return the EOB-family
        // qualifiers and classlessRouteMetricEncoder.
        return encode(false, redistributeProtocol, reader);
    }

    @Override
    protected String getTagQualifier(final boolean classfulProtocol) {
        return (classfulProtocol) ? "/redistributeCSRTag" : "/redistributeEOBTag";
    }

    @Override
    protected String getSubnetsQualifier(final boolean classfulProtocol) {
        return classfulProtocol ? "/redistributeCSRSubnets" : "/redistributeEOBSubnets";
    }

    @Override
    protected String getRouteMapQualifier(final boolean classfulProtocol) {
        return classfulProtocol ? "/redistributeCSRRoutemap" : "/redistributeEOBRoutemap";
    }

    @Override
    protected RouteMetricEncoder getRouteMetricEncoder(final boolean classfulProtocol) {
        // Both encoders are built once in the constructor, so every call with the same flag
        // returns the same instance.
        return classfulProtocol ? classfulRouteMetricEncoder : classlessRouteMetricEncoder;
    }
}
