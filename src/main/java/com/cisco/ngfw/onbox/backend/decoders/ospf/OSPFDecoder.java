/*
 * Top-level decoder that turns a whole OSPF entity into CLI settings. It writes the process id
 * first and then passes each part of the entity to the decoder that handles it. Those are log
 * adjacency changes, process configuration, areas, neighbors, summary addresses, filter rules and
 * redistributed protocols, each given to the same writer. Spring injects every sub-decoder through
 * the constructor, and this class keeps no other state.
 */
package com.cisco.ngfw.onbox.backend.decoders.ospf;

import com.cisco.ngfw.onbox.backend.adapters.SmartCLIWriter;
import com.cisco.ngfw.onbox.backend.decoders.BaseDecoder;
import com.cisco.ngfw.onbox.models.routing.ospf.OSPF;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
/*
 * A SmartCLI decoder for OSPF configuration. Converts the OSPF entity to SmartCLI.
 */
public class OSPFDecoder extends BaseDecoder<OSPF> {

    private LogAdjacencyChangesDecoder  logAdjacencyChangesDecoder;
    private ProcessConfigurationDecoder processConfigurationDecoder;
    private AreaDecoder areaDecoder;
    private NeighborDecoder neighborDecoder;
    private SummaryAddressDecoder summaryAddressDecoder;
    private DistributeListDecoder distributeListDecoder;
    private OSPFRedistributeProtocolDecoder ospfRedistributeProtocolDecoder;

    /**
     * Spring calls this constructor with the singleton component for each sub-decoder; the fields
     * are set only here.
     */
    @Autowired
    public OSPFDecoder(LogAdjacencyChangesDecoder logAdjacencyChangesDecoder,
                       ProcessConfigurationDecoder processConfigurationDecoder,
                       AreaDecoder areaDecoder,
                       NeighborDecoder neighborDecoder,
                       SummaryAddressDecoder summaryAddressDecoder,
                       DistributeListDecoder distributeListDecoder,
                       OSPFRedistributeProtocolDecoder ospfRedistributeProtocolDecoder){
        this.logAdjacencyChangesDecoder = logAdjacencyChangesDecoder;
        this.processConfigurationDecoder = processConfigurationDecoder;
        this.areaDecoder = areaDecoder;
        this.neighborDecoder = neighborDecoder;
        this.summaryAddressDecoder = summaryAddressDecoder;
        this.distributeListDecoder  = distributeListDecoder;
        this.ospfRedistributeProtocolDecoder = ospfRedistributeProtocolDecoder;
    }

    @Override
    public void decode(OSPF ospf, SmartCLIWriter writer){
        // The OSPF entity must not be null: getProcessId is called without a check and would throw
        // NullPointerException.
        writer.setValue("/ospf","process-id",ospf.getProcessId());
        // Each child value goes to its decoder as returned by the getter; the neighbor, process
        // configuration and summary address decoders shown here skip a null element themselves.
        logAdjacencyChangesDecoder.decode(ospf.getLogAdjacencyChanges(),writer);
        processConfigurationDecoder.decode(ospf.getProcessConfiguration(),writer);
        areaDecoder.decode(ospf.getAreas(),writer);
        neighborDecoder.decode(ospf.getNeighbors(),writer);
        summaryAddressDecoder.decode(ospf.getSummaryAddresses(),writer);
        distributeListDecoder.decode(ospf.getFilterRules(),writer);
        ospfRedistributeProtocolDecoder.decode(ospf.getRedistributeProtocols(),writer);
    }
}
