/*
 * Writes OSPF distribute lists, split into incoming and outgoing route filters. The single-entity
 * form sets the direction on /pseudoFilterRule to "in" or "out" from the filter's class and passes
 * the filter to the matching injected decoder. The list form regroups the input so all incoming
 * filters are handed to the base list decoding first and all outgoing ones after.
 */
package com.cisco.ngfw.onbox.backend.decoders.ospf;

import com.cisco.ngfw.onbox.backend.adapters.SmartCLIWriter;
import com.cisco.ngfw.onbox.backend.decoders.BaseDecoder;
import com.cisco.ngfw.onbox.models.routing.distributelist.DistributeList;
import com.cisco.ngfw.onbox.models.routing.distributelist.IncomingRouteFilter;
import com.cisco.ngfw.onbox.models.routing.distributelist.OutgoingRouteFilter;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DistributeListDecoder extends BaseDecoder<DistributeList> {

    private IncomingRouteFilterDecoder incomingRouteFilterDecoder;
    private OutgoingRouteFilterDecoder outgoingRouteFilterDecoder;

    @Autowired
    public DistributeListDecoder(IncomingRouteFilterDecoder incomingRouteFilterDecoder,
            OutgoingRouteFilterDecoder outgoingRouteFilterDecoder) {
        this.incomingRouteFilterDecoder = incomingRouteFilterDecoder;
        this.outgoingRouteFilterDecoder = outgoingRouteFilterDecoder;
    }

    @Override
    public void decode(DistributeList entity, SmartCLIWriter writer) {
        typedDecode(entity, writer)
                .when(IncomingRouteFilter.class, () -> writer.setValue("/pseudoFilterRule", "direction", "in"), 
                        incomingRouteFilterDecoder::decode)
                .when(OutgoingRouteFilter.class, () -> writer.setValue("/pseudoFilterRule", "direction", "out"),
                        outgoingRouteFilterDecoder::decode);
    }

    @Override
    public void decode(List<DistributeList> entitySet, SmartCLIWriter writer) {
        // Incoming and outgoing filters are decoded as separate groups
        for ( Class filterType :
                new Class[] {IncomingRouteFilter.class, OutgoingRouteFilter.class} ) {

            // Runs once per group, so /pseudoFilterRule is duplicated twice per call even when a
            // group is empty or the input list is null.
            writer.duplicateLast("/pseudoFilterRule");
            // A null input is treated as empty, and filtering keeps list order, so [out1, in1,
            // out2] gives [in1] then [out1, out2].
            List<DistributeList> typeFilters =
                    Optional.ofNullable(entitySet).orElse(Collections.emptyList())
                    .stream()
                    .filter(filterType::isInstance)
                    .collect(Collectors.toList());
            super.decode(typeFilters, writer);
        }
    }
}
