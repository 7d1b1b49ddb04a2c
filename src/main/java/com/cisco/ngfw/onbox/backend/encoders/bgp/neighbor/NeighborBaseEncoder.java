/*
 * Base for encoders that build one BGP neighbor model of type T from a SmartCLIReader. encode
 * first loops over the remote-as option sections. Only if the activate node can be read does it
 * loop over the activation sections. Each "settings" value picks which injected encoder or
 * subclass hook fills which part of the neighbor, and every qualifier is looked up by name in
 * qualifierContext. Subclasses supply the neighbor object and the distribute-list, prefix-list and
 * ha-mode handling.
 */
package com.cisco.ngfw.onbox.backend.encoders.bgp.neighbor;

import com.cisco.ngfw.onbox.backend.adapters.SmartCLIReader;
import com.cisco.ngfw.onbox.backend.encoders.BGPBaseEncoder;
import com.cisco.ngfw.onbox.models.routing.bgp.neighbor.NeighborBase;

import java.util.Map;

public abstract class NeighborBaseEncoder<T extends NeighborBase> extends BGPBaseEncoder<T> {

    private NeighborGeneralEncoder neighborGeneralEncoder;
    private NeighborAdvancedEncoder neighborAdvancedEncoder;
    private NeighborRoutesEncoder neighborRoutesEncoder;
    private NeighborTimersEncoder neighborTimersEncoder;
    private NeighborLocalAsEncoder neighborLocalAsEncoder;
    private NeighborRouteMapEncoder neighborRouteMapEncoder;
    private NeighborFilterListEncoder neighborFilterListEncoder;
    private NeighborMaximumPrefixEncoder neighborMaximumPrefixEncoder;

    /**
     * Not annotated for injection itself; subclasses pass in the eight part encoders.
     */
    public NeighborBaseEncoder(NeighborGeneralEncoder neighborGeneralEncoder,
                               NeighborAdvancedEncoder neighborAdvancedEncoder,
                               NeighborRoutesEncoder neighborRoutesEncoder,
                               NeighborTimersEncoder neighborTimersEncoder,
                               NeighborLocalAsEncoder neighborLocalAsEncoder,
                               NeighborRouteMapEncoder neighborRouteMapEncoder,
                               NeighborFilterListEncoder neighborFilterListEncoder,
                               NeighborMaximumPrefixEncoder neighborMaximumPrefixEncoder) {
        this.neighborGeneralEncoder = neighborGeneralEncoder;
        this.neighborAdvancedEncoder = neighborAdvancedEncoder;
        this.neighborRoutesEncoder = neighborRoutesEncoder;
        this.neighborTimersEncoder = neighborTimersEncoder;
        this.neighborLocalAsEncoder = neighborLocalAsEncoder;
        this.neighborRouteMapEncoder = neighborRouteMapEncoder;
        this.neighborFilterListEncoder = neighborFilterListEncoder;
        this.neighborMaximumPrefixEncoder = neighborMaximumPrefixEncoder;
    }

    @Override
    public T encode(Map<String, String> qualifierContext, SmartCLIReader reader) {
        // The subclass supplies the object that every section below writes into.
        T neighbor = getNeighborObject();
        while (reader.hasNext(qualifierContext.get("pseudoBgpAfBaseRemoteAsNeighborOptions"))) {
            // Settings values other than the four cases are skipped. If a section appears twice,
            // the later call replaces the earlier value.
            switch (reader.getValue(qualifierContext.get("pseudoBgpAfBaseRemoteAsNeighborOptions"), "settings")) {
                case "general":
                    neighbor.setNeighborGeneral(neighborGeneralEncoder.encode(qualifierContext, reader));
                    break;
                case "advanced":
                    neighbor.setNeighborAdvanced(neighborAdvancedEncoder.encode(qualifierContext, reader));
                    break;
                case "migration":
                    neighbor.setNeighborLocalAs(neighborLocalAsEncoder.encode(qualifierContext, reader));
                    break;
                case "ha-mode":
                    // ha-mode is handled entirely by the subclass hook.
                    haMode(reader,neighbor);
                    break;
            }
        }

        // When read returns false, activate is not set and no activation section is read, so the
        // neighbor keeps only its remote-as settings.
        if(reader.read( qualifierContext.get("pseudoBgpAfBaseNeighborActivateQualifier"))) {
            neighbor.setActivate(true);

            while (reader.hasNext(qualifierContext.get("pseudoBgpAfBaseActivateNeighborOptions"))) {
                switch (reader.getValue(qualifierContext.get("pseudoBgpAfBaseActivateNeighborOptions"), "settings")) {
                    case "filtering":

                        // The filtering section runs five reads in a fixed order on the same
                        // reader: distribute list, prefix list, route maps, filter lists, then
                        // maximum prefix.
                        populateDistributeList(reader, neighbor);
                        populatePrefixList(reader, neighbor);
                        neighbor.setNeighborRouteMap(neighborRouteMapEncoder.encodeAll(qualifierContext, reader));
                        neighbor.setNeighborFilterList(neighborFilterListEncoder.encodeAll(qualifierContext, reader));
                        neighbor.setNeighborMaximumPrefix(neighborMaximumPrefixEncoder.encode(qualifierContext, reader));

                        break;
                    case "routes":
                        neighbor.setNeighborRoutes(neighborRoutesEncoder.encode(qualifierContext, reader));
                        break;
                    case "timers":
                        neighbor.setNeighborTimers(neighborTimersEncoder.encode(qualifierContext, reader));
                        break;
                    case "advanced":
                        // Passes the NeighborAdvanced from the remote-as "advanced" section, if
                        // there was one, so send-community, weight and next-hop-self are added to
                        // it rather than replacing it. With none, the advanced encoder starts a
                        // new object.
                        neighbor.setNeighborAdvanced(neighborAdvancedEncoder.encode(qualifierContext, reader, neighbor.getNeighborAdvanced()));
                        break;
                }
            }
        }

        return neighbor;
    }

    protected abstract T getNeighborObject();

    protected abstract void populateDistributeList(SmartCLIReader reader, T neighbor);

    protected abstract void populatePrefixList(SmartCLIReader reader, T neighbor);

    protected abstract void haMode(SmartCLIReader reader, T neighbor);
}
