/*
 * Assembles a whole OSPF process model. It reads the process id from /ospf, then passes one shared
 * reader to each injected sub-encoder in a fixed sequence: adjacency logging, process
 * configuration, areas, neighbors, summary addresses, filter rules and redistributed protocols.
 * Because every sub-encoder works on that same reader, the calls run strictly one after another.
 */
package com.cisco.ngfw.onbox.backend.encoders.ospf;

import com.cisco.ngfw.onbox.backend.adapters.SmartCLIReader;
import com.cisco.ngfw.onbox.backend.encoders.BaseEncoder;
import com.cisco.ngfw.onbox.models.routing.ospf.OSPF;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class OSPFEncoder extends BaseEncoder<OSPF> {
    /**
     * Spring sets these seven sub-encoders once through the constructor, and nothing else in the
     * class assigns them.
     */
    private LogAdjacencyChangesEncoder logAdjacencyChangesEncoder;
    private ProcessConfigurationEncoder processConfigurationEncoder;
    private AreaEncoder areaEncoder;
    private NeighborEncoder neighborEncoder;
    private SummaryAddressEncoder summaryAddressEncoder;
    private DistributeListEncoder distributeListEncoder;
    private OSPFRedistributeProtocolEncoder ospfRedistributeProtocolEncoder;

    @Autowired
    public OSPFEncoder(final LogAdjacencyChangesEncoder logAdjacencyChangesEncoder,
                       final ProcessConfigurationEncoder processConfigurationEncoder,
                       final AreaEncoder areaEncoder, final NeighborEncoder neighborEncoder,
                       final SummaryAddressEncoder summaryAddressEncoder,
                       final DistributeListEncoder distributeListEncoder,
                       final OSPFRedistributeProtocolEncoder ospfRedistributeProtocolEncoder) {
        this.logAdjacencyChangesEncoder = logAdjacencyChangesEncoder;
        this.processConfigurationEncoder = processConfigurationEncoder;
        this.areaEncoder = areaEncoder;
        this.neighborEncoder = neighborEncoder;
        this.summaryAddressEncoder = summaryAddressEncoder;
        this.distributeListEncoder = distributeListEncoder;
        this.ospfRedistributeProtocolEncoder = ospfRedistributeProtocolEncoder;
    }

    @Override
    public OSPF encode(final SmartCLIReader reader) {
        final OSPF ospf = new OSPF();
        // The process id is kept as the string getValue returns, with no numeric parsing.
        ospf.setProcessId(reader.getValue("/ospf", "process-id"));
        ospf.setLogAdjacencyChanges(logAdjacencyChangesEncoder.encode(reader));
        ospf.setProcessConfiguration(processConfigurationEncoder.encode(reader));
        // From here on, each field comes from an encodeAll call; the neighbor and redistribute
        // encoders build fresh lists that are empty when nothing matches.
        ospf.setAreas(areaEncoder.encodeAll(reader));
        ospf.setNeighbors(neighborEncoder.encodeAll(reader));
        ospf.setSummaryAddresses(summaryAddressEncoder.encodeAll(reader));
        ospf.setFilterRules(distributeListEncoder.encodeAll(reader));
        ospf.setRedistributeProtocols(ospfRedistributeProtocolEncoder.encodeAll(reader));
        return ospf;
    }
}
