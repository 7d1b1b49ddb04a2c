/*
 * Turns the reader's /pseudoRedistribute entries into a list of EIGRP redistribution models, one
 * per recognized protocol. encodeAll creates the model from the protocol value and passes it to a
 * helper that fills in the route map and metric. Rip, static and connected share one qualifier
 * pair, and ospf and bgp share another. Isis pairs the first route-map qualifier with its own
 * metric qualifier. The three metric encoders differ only in the qualifier they read.
 */
package com.cisco.ngfw.onbox.backend.encoders.eigrp;

import com.cisco.ngfw.onbox.backend.adapters.SmartCLIReader;
import com.cisco.ngfw.onbox.backend.encoders.BaseEncoder;
import com.cisco.ngfw.onbox.models.routemap.RouteMap;
import com.cisco.ngfw.onbox.models.routing.eigrp.redistribute.EigrpRedistrbuteBGP;
import com.cisco.ngfw.onbox.models.routing.eigrp.redistribute.EigrpRedistrbuteConnected;
import com.cisco.ngfw.onbox.models.routing.eigrp.redistribute.EigrpRedistributeISIS;
import com.cisco.ngfw.onbox.models.routing.eigrp.redistribute.EigrpRedistributeOSPF;
import com.cisco.ngfw.onbox.models.routing.eigrp.redistribute.EigrpRedistributeProtocol;
import com.cisco.ngfw.onbox.models.routing.eigrp.redistribute.EigrpRedistributeRIP;
import com.cisco.ngfw.onbox.models.routing.eigrp.redistribute.EigrpRedistributeStatic;
import com.cisco.ngfw.onbox.models.routing.isis.RouteLevel;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class EigrpRedistributeProtocolEncoder extends BaseEncoder<EigrpRedistributeProtocol> {
    /**
     * Each encoder is bound to one qualifier at construction, so picking the encoder picks which
     * metric entry is read.
     */
    private EigrpRouteMetricEncoder classfulRouteMetricEncoder = new EigrpRouteMetricEncoder("/redistributeCSRMetric");
    private EigrpRouteMetricEncoder classlessRouteMetricEncoder = new EigrpRouteMetricEncoder("/redistributeBOMetric");
    private EigrpRouteMetricEncoder isisRouteMetricEncoder = new EigrpRouteMetricEncoder("/redistributeISISMetric");

    @Override
    public List<EigrpRedistributeProtocol> encodeAll(SmartCLIReader reader) {
        List<EigrpRedistributeProtocol> redistributeProtocols = new ArrayList<>();

        // The loop runs as long as the reader reports another /pseudoRedistribute entry, and each
        // pass adds at most one protocol.
        while (reader.hasNext("/pseudoRedistribute")) {
            String protocol = reader.getValue("/pseudoRedistribute", "protocol");
            // The identifier is only used for ospf, as the process id, and for bgp, as the AS
            // number; the other protocols ignore it.
            String identifier = reader.peekValue("/pseudoRedistribute", "identifier");

            // A null protocol makes this string switch throw NullPointerException; an unrecognized
            // value matches no case and adds nothing for that pass.
            switch (protocol) {
                case "rip":
                    redistributeProtocols.add(encodeClassfulProtocol(new EigrpRedistributeRIP(), reader));
                    break;
                case "static":
                    redistributeProtocols.add(encodeClassfulProtocol(new EigrpRedistributeStatic(), reader));
                    break;
                case "connected":
                    redistributeProtocols.add(encodeClassfulProtocol(new EigrpRedistrbuteConnected(), reader));
                    break;
                case "isis":
                    EigrpRedistributeISIS isis = new EigrpRedistributeISIS();
                    // The IS-IS route level is read before the route map and metric that
                    // encodeProtocolIsis reads.
                    isis.setRouteLevel(reader.getEnumValue(RouteLevel.class, "/pseudoIsisLevel", "route-level"));
                    redistributeProtocols.add(encodeProtocolIsis(isis, reader));
                    break;
                case "ospf":
                    EigrpRedistributeOSPF ospf = new EigrpRedistributeOSPF();
                    ospf.setProcessId(identifier);
                    redistributeProtocols.add(encodeClasslessProtocol(ospf, reader));
                    // The match flags are read after the route map and metric. Setting them after
                    // the add still shows in the list, because the list holds the same reference.
                    ospf.setMatchExternal1(reader.hasNext("/redistributeOspfMatchExternal1"));
                    ospf.setMatchExternal2(reader.hasNext("/redistributeOspfMatchExternal2"));
                    ospf.setMatchInternal(reader.hasNext("/redistributeOspfMatchInternal"));
                    ospf.setMatchNssaExternal1(reader.hasNext("/redistributeOspfMatchNssaExternal1"));
                    ospf.setMatchNssaExternal2(reader.hasNext("/redistributeOspfMatchNssaExternal2"));
                    break;
                case "bgp":
                    EigrpRedistrbuteBGP bgp = new EigrpRedistrbuteBGP();
                    bgp.setAsNumber(identifier);
                    redistributeProtocols.add(encodeClasslessProtocol(bgp, reader));
                    break;
            }
        }

        return redistributeProtocols;
    }


    /**
     * Uses the same route-map qualifier as rip, static and connected, but takes its metric from
     * the dedicated IS-IS metric encoder instead of the classful one.
     */
    protected <T extends EigrpRedistributeProtocol> T encodeProtocolIsis(T redistributeProtocol, SmartCLIReader reader) {
        redistributeProtocol.setRouteMap(reader.getEntityValue(RouteMap.class, getRouteMapQualifier(true), "route-map"));
        redistributeProtocol.setRouteMetric(isisRouteMetricEncoder.encode(reader));

        return redistributeProtocol;
    }

    protected <T extends EigrpRedistributeProtocol> T encodeClassfulProtocol(T redistributeProtocol, SmartCLIReader reader) {
        redistributeProtocol.setRouteMap(reader.getEntityValue(RouteMap.class, getRouteMapQualifier(true), "route-map"));
        redistributeProtocol.setRouteMetric(getRouteMetricEncoder(true).encode(reader));

        return redistributeProtocol;
    }

    /**
     * Example: for bgp, the route map comes from /redistributeBORoutemap and the metric from
     * /redistributeBOMetric. The passed object is filled in place and returned, so callers can add
     * it directly.
     */
    protected <T extends EigrpRedistributeProtocol> T encodeClasslessProtocol(T redistributeProtocol, SmartCLIReader reader) {
        redistributeProtocol.setRouteMap(reader.getEntityValue(RouteMap.class, getRouteMapQualifier(false), "route-map"));
        redistributeProtocol.setRouteMetric(getRouteMetricEncoder(false).encode(reader));

        return redistributeProtocol;
    }

    protected String getRouteMapQualifier(boolean classfulProtocol) {
        //classfulProtocol rip, connected and static
        return classfulProtocol ? "/redistributeCSRRoutemap" : "/redistributeBORoutemap";
    }

    protected EigrpRouteMetricEncoder getRouteMetricEncoder(boolean classfulProtocol) {
        return classfulProtocol ? classfulRouteMetricEncoder : classlessRouteMetricEncoder;
    }
}
