/*
 * Selects the EIGRP stub option model by delegating to the receive-only encoder or the others
 * encoder, based on the stub-options value.
 */
package com.cisco.ngfw.onbox.backend.encoders.eigrp;

import com.cisco.ngfw.onbox.backend.adapters.SmartCLIReader;
import com.cisco.ngfw.onbox.backend.encoders.BaseEncoder;
import com.cisco.ngfw.onbox.models.routing.eigrp.EigrpStubOptions;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class EigrpStubOptionEncoder extends BaseEncoder<EigrpStubOptions> {
    private EigrpStubOthersEncoder stubOthersEncoder;
    private EigrpStubReceiveOnlyEncoder stubReceiveOnlyEncoder;

    @Autowired
    public EigrpStubOptionEncoder(EigrpStubOthersEncoder stubOthersEncoder, EigrpStubReceiveOnlyEncoder stubReceiveOnlyEncoder) {
        this.stubOthersEncoder = stubOthersEncoder;
        this.stubReceiveOnlyEncoder = stubReceiveOnlyEncoder;
    }

    @Override
    public EigrpStubOptions encode(SmartCLIReader reader) {

        if (reader.hasNext("/pseudoStubOptions")){
            // A null stub-options value throws NullPointerException from the string switch; a
            // value other than receive or others falls out of the switch.
            switch (reader.getValue("/pseudoStubOptions", "stub-options")) {
                case "receive":
                    return stubReceiveOnlyEncoder.encode(reader);
                case "others":
                    return stubOthersEncoder.encode(reader);
            }
        }
        // Callers get null both when no /pseudoStubOptions entry exists and when its value is
        // unrecognized.
        return null;
    }
}
