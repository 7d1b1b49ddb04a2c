/*
 * Gathers OSPF distribute lists by walking "/pseudoFilterRule" records. For each rule it sends the
 * reader to the incoming or outgoing filter encoder according to the rule's direction, and appends
 * every filter from both into one list in the order they are met.
 */
package com.cisco.ngfw.onbox.backend.encoders.ospf;

import com.cisco.ngfw.onbox.backend.adapters.SmartCLIReader;
import com.cisco.ngfw.onbox.backend.encoders.BaseEncoder;
import com.cisco.ngfw.onbox.models.routing.distributelist.DistributeList;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 *  The distribute list encoder for handling OSPF configuration
 */
@Component
public class DistributeListEncoder extends BaseEncoder<DistributeList> {

  /**
   * Direction-specific encoders injected by Spring; both return lists of DistributeList subtypes.
   */
  private IncomingRouteFilterEncoder incomingRouteFilterEncoder;
  private OutgoingRouteFilterEncoder outgoingRouteFilterEncoder;

  @Autowired
  public DistributeListEncoder(
      IncomingRouteFilterEncoder incomingRouteFilterEncoder,
      OutgoingRouteFilterEncoder outgoingRouteFilterEncoder) {
    this.incomingRouteFilterEncoder = incomingRouteFilterEncoder;
    this.outgoingRouteFilterEncoder = outgoingRouteFilterEncoder;
  }

  @Override
  public List<DistributeList> encodeAll(SmartCLIReader reader) {

    List<DistributeList> distributeLists = new ArrayList<>();

    while (reader.hasNext("/pseudoFilterRule")) {
      String direction = reader.getValue("/pseudoFilterRule", "direction");
      // Only an exact "in" selects the incoming encoder. Any other value, including null or "out",
      // goes to the outgoing encoder, and one rule may add several filters.
      if ("in".equals(direction)) {
        distributeLists.addAll(incomingRouteFilterEncoder.encodeAll(reader));
      } else {
        distributeLists.addAll(outgoingRouteFilterEncoder.encodeAll(reader));
      }
    }

    return distributeLists;
  }
}
