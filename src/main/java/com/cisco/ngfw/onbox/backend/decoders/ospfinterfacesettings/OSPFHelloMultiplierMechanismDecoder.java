/*
 * Writes a hello-multiplier mechanism's multiplier to its selector.
 */
package com.cisco.ngfw.onbox.backend.decoders.ospfinterfacesettings;

import com.cisco.ngfw.onbox.backend.adapters.SmartCLIWriter;
import com.cisco.ngfw.onbox.backend.decoders.BaseDecoder;
import com.cisco.ngfw.onbox.models.routing.interfaces.OSPFHelloMultiplierMechanism;

import org.springframework.stereotype.Component;

@Component
public class OSPFHelloMultiplierMechanismDecoder extends BaseDecoder<OSPFHelloMultiplierMechanism> {
    @Override
    public void decode(OSPFHelloMultiplierMechanism entity, SmartCLIWriter writer) {
        // No null check here; the lost-neighbor decoder only passes an entity that passed an
        // instanceof test, so never null from that caller.
        writer.setValue("/ospfHelloMultiplier", "value", entity.getHelloMultiplier());
    }
}
