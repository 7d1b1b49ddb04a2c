/*
 * Marks an area as a stub by enabling /stub and, only when no-summary is set, adding the
 * "no-summary" stub parameter. A null stub writes nothing.
 */
package com.cisco.ngfw.onbox.backend.decoders.ospf;

import com.cisco.ngfw.onbox.backend.adapters.SmartCLIWriter;
import com.cisco.ngfw.onbox.backend.decoders.BaseDecoder;
import com.cisco.ngfw.onbox.models.routing.ospf.Stub;

import org.springframework.stereotype.Component;

@Component
public class StubDecoder extends BaseDecoder<Stub> {

    @Override
    public void decode(Stub stub, SmartCLIWriter writer){
        if(stub != null) {
            writer.enable("/stub");
            // The identity check with Boolean.TRUE treats null and false alike, and null is passed
            // as the parameter value in both cases.
            writer.setValue("/stub","stub-parameters", stub.getNoSummary() == Boolean.TRUE ? "no-summary" : null);
        }
    }
}
