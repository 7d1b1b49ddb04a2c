/*
 * Builds the hello-multiplier mechanism from the /ospfHelloMultiplier entry, read as a byte value.
 */
package com.cisco.ngfw.onbox.backend.encoders.ospfinterfacesettings;

import com.cisco.ngfw.onbox.backend.adapters.SmartCLIReader;
import com.cisco.ngfw.onbox.backend.encoders.BaseEncoder;
import com.cisco.ngfw.onbox.models.routing.interfaces.OSPFHelloMultiplierMechanism;

import org.springframework.stereotype.Component;

@Component
public class OSPFHelloMultiplierMechanismEncoder extends BaseEncoder<OSPFHelloMultiplierMechanism> {
    @Override
    public OSPFHelloMultiplierMechanism encode(final SmartCLIReader reader) {
        if (reader.hasNext("/ospfHelloMultiplier")) {
            final OSPFHelloMultiplierMechanism ospfHelloMultiplierMechanism = new OSPFHelloMultiplierMechanism();
            ospfHelloMultiplierMechanism.setHelloMultiplier(reader.getByteValue("/ospfHelloMultiplier", "value"));
            return ospfHelloMultiplierMechanism;
        }
        // Unlike the dead-interval encoder, no default object is made here. Callers get null when
        // the entry is absent, and that includes the HELLO_MULTIPLIER branch of the lost-neighbor
        // encoder.
        return null;
    }
}
