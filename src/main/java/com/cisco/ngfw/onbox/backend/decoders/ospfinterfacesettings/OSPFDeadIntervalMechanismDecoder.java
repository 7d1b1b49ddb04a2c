/*
 * Writes the dead interval and hello interval of a dead-interval detection mechanism to their two
 * selectors.
 */
package com.cisco.ngfw.onbox.backend.decoders.ospfinterfacesettings;

import com.cisco.ngfw.onbox.backend.adapters.SmartCLIWriter;
import com.cisco.ngfw.onbox.backend.decoders.BaseDecoder;
import com.cisco.ngfw.onbox.models.routing.interfaces.OSPFDeadIntervalMechanism;

import org.springframework.stereotype.Component;

/**
 * Decoder for handling dead interval mechanism.
 */
@Component
public class OSPFDeadIntervalMechanismDecoder extends BaseDecoder<OSPFDeadIntervalMechanism> {
    @Override
    public void decode(OSPFDeadIntervalMechanism entity, SmartCLIWriter writer) {
        // entity is dereferenced without a null check; the lost-neighbor decoder calls this only
        // after an instanceof test, which is false for null.
        writer.setValue("/ospfDeadInterval", "value", entity.getDeadInterval());
        writer.setValue("/ospfHelloInterval", "value", entity.getHelloInterval());
    }
}
