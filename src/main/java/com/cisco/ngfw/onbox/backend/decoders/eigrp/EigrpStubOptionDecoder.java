/*
 * Chooses the stub variant by instanceof on the runtime type and turns each Boolean flag into its
 * CLI keyword or null, so null input or any other subtype writes nothing.
 */
package com.cisco.ngfw.onbox.backend.decoders.eigrp;

import com.cisco.ngfw.onbox.backend.adapters.SmartCLIWriter;
import com.cisco.ngfw.onbox.backend.decoders.BaseDecoder;
import com.cisco.ngfw.onbox.models.routing.eigrp.EigrpStubOptions;
import com.cisco.ngfw.onbox.models.routing.eigrp.EigrpStubOthers;
import com.cisco.ngfw.onbox.models.routing.eigrp.EigrpStubReceiveOnly;

import org.springframework.stereotype.Component;

/**
 * Writes the stub variant ("receive" or "others") and its keywords, the reverse of
 * EigrpStubOptionEncoder; no stub writes nothing.
 */
@Component
public class EigrpStubOptionDecoder extends BaseDecoder<EigrpStubOptions> {

  @Override
  public void decode(EigrpStubOptions stubOptions, SmartCLIWriter writer) {
    if (stubOptions instanceof EigrpStubReceiveOnly) {
      EigrpStubReceiveOnly receiveOnly = (EigrpStubReceiveOnly) stubOptions;
      writer.setValue("/pseudoStubOptions", "stub-options", "receive");
      // Boolean.TRUE.equals treats a null flag like false, so "receive-only" is written only for
      // an explicit true, and null is passed otherwise.
      writer.setValue("/stubReceiveOnly", "stub-parameters",
          Boolean.TRUE.equals(receiveOnly.getReceiveOnly()) ? "receive-only" : null);
    } else if (stubOptions instanceof EigrpStubOthers) {
      EigrpStubOthers others = (EigrpStubOthers) stubOptions;
      writer.setValue("/pseudoStubOptions", "stub-options", "others");
      // Each of the four flags maps on its own; for example, connected true and summary null write
      // "connected" and leave summary-parameter, redistributed-parameter and static-parameter as
      // null.
      writer.setValue("/stubOthers", "connected-parameter", Boolean.TRUE.equals(others.getConnected()) ? "connected" : null);
      writer.setValue("/stubOthers", "redistributed-parameter",
          Boolean.TRUE.equals(others.getRedistributed()) ? "redistributed" : null);
      // The static flag is read through getStaticStub but written under static-parameter as
      // "static".
      writer.setValue("/stubOthers", "static-parameter", Boolean.TRUE.equals(others.getStaticStub()) ? "static" : null);
      writer.setValue("/stubOthers", "summary-parameter", Boolean.TRUE.equals(others.getSummary()) ? "summary" : null);
    }
  }
}
