/*
 * Writes an OSPF area type by storing a type name on /pseudoType and pairing Stub areas with the
 * stub decoder and Nssa areas with the NSSA decoder, both injected through the constructor.
 */
package com.cisco.ngfw.onbox.backend.decoders.ospf;

import com.cisco.ngfw.onbox.backend.adapters.SmartCLIWriter;
import com.cisco.ngfw.onbox.backend.decoders.BaseDecoder;
import com.cisco.ngfw.onbox.models.routing.ospf.AreaType;
import com.cisco.ngfw.onbox.models.routing.ospf.Nssa;
import com.cisco.ngfw.onbox.models.routing.ospf.Stub;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AreaTypeDecoder extends BaseDecoder<AreaType> {
    private StubDecoder stubDecoder;
    private NssaDecoder nssaDecoder;

    @Autowired
    public AreaTypeDecoder(StubDecoder stubDecoder, NssaDecoder nssaDecoder) {
        this.stubDecoder = stubDecoder;
        this.nssaDecoder = nssaDecoder;
    }

    @Override
    public void decode(AreaType entity, SmartCLIWriter writer) {
        // The type name is the lowercased simple class name, so a Stub gives "stub" and an Nssa
        // gives "nssa".
        typedDecode(entity, writer)
                .apply(() -> writer.setValue("/pseudoType", "type", entity.getClass().getSimpleName().toLowerCase()))
                .when(Stub.class, stubDecoder::decode)
                .when(Nssa.class, nssaDecoder::decode);
    }

}
