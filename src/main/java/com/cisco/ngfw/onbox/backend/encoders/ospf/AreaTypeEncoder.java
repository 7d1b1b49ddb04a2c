/*
 * Chooses the OSPF area type by reading the "type" of a "/pseudoType" record and passing the
 * reader on to the stub or NSSA encoder.
 */
package com.cisco.ngfw.onbox.backend.encoders.ospf;

import com.cisco.ngfw.onbox.backend.adapters.SmartCLIReader;
import com.cisco.ngfw.onbox.backend.encoders.BaseEncoder;
import com.cisco.ngfw.onbox.models.routing.ospf.AreaType;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Area type encoder dispatcher for handling OSPF configuration
 */
@Component
public class AreaTypeEncoder extends BaseEncoder<AreaType> {

  /**
   * Type-specific encoders injected by Spring, each selected by the type string.
   */
  private StubEncoder stubEncoder;
  private NssaEncoder nssaEncoder;

  @Autowired
  public AreaTypeEncoder(StubEncoder stubEncoder, NssaEncoder nssaEncoder) {
    this.stubEncoder = stubEncoder;
    this.nssaEncoder = nssaEncoder;
  }

  @Override
  public AreaType encode(SmartCLIReader reader) {

    String qualifier = "/pseudoType";

    // Null is returned when there is no "/pseudoType" record or when its type is neither "stub"
    // nor "nssa". The match is exact and case-sensitive, and a null type would make the String
    // switch throw NullPointerException.
    if (reader.hasNext(qualifier)) {
      switch (reader.getValue(qualifier, "type")) {
        case "stub":
          return stubEncoder.encode(reader);
        case "nssa":
          return nssaEncoder.encode(reader);
      }
    }

    return null;
  }
}
