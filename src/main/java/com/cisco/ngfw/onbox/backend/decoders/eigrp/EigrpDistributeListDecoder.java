/*
 * Writes EIGRP distribute-list filters, each of which is either an incoming or an outgoing route
 * filter. A single filter goes through typedDecode, which pairs each subclass with a direction
 * value on the pseudo filter-rule path and with its own injected decoder. The list form splits the
 * filters by subclass and hands each group to the base list decode.
 */
package com.cisco.ngfw.onbox.backend.decoders.eigrp;

import com.cisco.ngfw.onbox.backend.adapters.SmartCLIWriter;
import com.cisco.ngfw.onbox.backend.decoders.BaseDecoder;
import com.cisco.ngfw.onbox.models.routing.eigrp.EigrpDistributeList;
import com.cisco.ngfw.onbox.models.routing.eigrp.EigrpIncomingRouteFilter;
import com.cisco.ngfw.onbox.models.routing.eigrp.EigrpOutgoingRouteFilter;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class EigrpDistributeListDecoder extends BaseDecoder<EigrpDistributeList> {

  private EigrpIncomingRouteFilterDecoder incomingRouteFilterDecoder;
  private EigrpOutgoingRouteFilterDecoder outgoingRouteFilterDecoder;

  @Autowired
  public EigrpDistributeListDecoder(EigrpIncomingRouteFilterDecoder incomingRouteFilterDecoder,
                                    EigrpOutgoingRouteFilterDecoder outgoingRouteFilterDecoder) {
    this.incomingRouteFilterDecoder = incomingRouteFilterDecoder;
    this.outgoingRouteFilterDecoder = outgoingRouteFilterDecoder;
  }
  @Override
  public void decode(EigrpDistributeList distributeList, SmartCLIWriter writer) {
    // Incoming filters set direction in and go to the incoming decoder; outgoing filters set
    // direction out and go to the outgoing decoder.
    typedDecode(distributeList, writer)
            .when(EigrpIncomingRouteFilter.class,
                    () -> writer.setValue("/pseudoFilterRule", "direction", "in"),
                    this.incomingRouteFilterDecoder::decode)
            .when(EigrpOutgoingRouteFilter.class,
                    () -> writer.setValue("/pseudoFilterRule", "direction", "out"),
                    this.outgoingRouteFilterDecoder::decode);
  }

  @Override
  public void decode(List<EigrpDistributeList> entitySet, SmartCLIWriter writer) {
    // Duplicate different kinds of filter rules in order
    for (Class<?> outputFilterType : new Class[] { EigrpIncomingRouteFilter.class, EigrpOutgoingRouteFilter.class}){
      // A null list counts as empty, and duplicateLast still runs once for each of the two types.
      // For input [out A, in B, out C] the first pass decodes [B] and the second [A, C], so
      // incoming filters always come before outgoing ones and input order holds within each type.
      writer.duplicateLast("/pseudoFilterRule");
      // Get a list of the particular filter
      List<EigrpDistributeList> typeFilters = Optional.ofNullable(entitySet).orElse(Collections.emptyList()).stream()
        .filter(outputFilterType::isInstance)
        .collect(Collectors.toList());
      // Decode this list to this particular filter type
      super.decode(typeFilters, writer);
    }
  }
}
