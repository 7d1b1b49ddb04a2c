/*
 * Builds a BGP neighbor's general settings: description, shutdown state and BFD fall-over. The
 * fall-over part is handed to the injected NeighborFallOverBFDEncoder with the same qualifier
 * context and reader, so it reads from the same CLI position.
 */
package com.cisco.ngfw.onbox.backend.encoders.bgp.neighbor;

import com.cisco.ngfw.onbox.backend.adapters.SmartCLIReader;
import com.cisco.ngfw.onbox.backend.encoders.BGPBaseEncoder;
import com.cisco.ngfw.onbox.models.routing.bgp.neighbor.NeighborGeneral;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class NeighborGeneralEncoder extends BGPBaseEncoder<NeighborGeneral> {

    /**
     * Supplied by Spring through the constructor; the encoder does not work without it.
     */
    private NeighborFallOverBFDEncoder neighborFallOverBFDEncoder;

    @Autowired
    public NeighborGeneralEncoder(NeighborFallOverBFDEncoder neighborFallOverBFDEncoder) {
        this.neighborFallOverBFDEncoder = neighborFallOverBFDEncoder;
    }

    @Override
    public NeighborGeneral encode(Map<String, String> qualifierContext, SmartCLIReader reader) {
        final NeighborGeneral neighborGeneral = new NeighborGeneral();
        neighborGeneral.setDescription(reader.getValue(qualifierContext.get("bgpAfBaseNeighborDescriptionQualifier"),
                "description"));
        neighborGeneral.setShutdown(reader.hasNext(qualifierContext.get("bgpAfBaseNeighborShutdownQualifier")));
        // May be null, because the fall-over encoder returns null when the neighbor has no
        // fall-over entry.
        neighborGeneral.setFallOverBFD(neighborFallOverBFDEncoder.encode(qualifierContext, reader));
        return neighborGeneral;
    }
}
