/*
 * Picks the lost-neighbor detection mechanism by runtime type. It records the chosen kind in the
 * detection-mechanism field of a pseudo selector, then delegates to that subtype's decoder, which
 * writes its interval or multiplier values. Both sub-decoders are injected and share the caller's
 * writer.
 */
package com.cisco.ngfw.onbox.backend.decoders.ospfinterfacesettings;

import com.cisco.ngfw.onbox.backend.adapters.SmartCLIWriter;
import com.cisco.ngfw.onbox.backend.decoders.BaseDecoder;
import com.cisco.ngfw.onbox.models.routing.interfaces.DetectionMechanism;
import com.cisco.ngfw.onbox.models.routing.interfaces.OSPFDeadIntervalMechanism;
import com.cisco.ngfw.onbox.models.routing.interfaces.OSPFHelloMultiplierMechanism;
import com.cisco.ngfw.onbox.models.routing.interfaces.OSPFLostNeighborDetectionMechanism;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Decoder for handling detection mechanisms like dead-interval or hello-multiplier
 */
@Component
public class OSPFLostNeighborDetectionMechanismDecoder extends BaseDecoder<OSPFLostNeighborDetectionMechanism> {

    private OSPFDeadIntervalMechanismDecoder deadIntervalMechanismDecoder;
    private OSPFHelloMultiplierMechanismDecoder helloMultiplierMechanismEncoder;

    @Autowired
    public OSPFLostNeighborDetectionMechanismDecoder(OSPFDeadIntervalMechanismDecoder deadIntervalMechanismDecoder,
                                                     OSPFHelloMultiplierMechanismDecoder helloMultiplierMechanismEncoder) {
        this.deadIntervalMechanismDecoder = deadIntervalMechanismDecoder;
        this.helloMultiplierMechanismEncoder = helloMultiplierMechanismEncoder;
    }

    @Override
    public void decode(OSPFLostNeighborDetectionMechanism entity, SmartCLIWriter writer) {
        // A null entity, or any other subtype, matches neither instanceof test, so nothing is
        // written; these tests also keep the unguarded sub-decoders from ever receiving null.
        if (entity instanceof OSPFDeadIntervalMechanism) {
            writer.setValue("/pseudoOspfLostNeighborDetection", "detection-mechanism", DetectionMechanism.DEAD_INTERVAL);
            deadIntervalMechanismDecoder.decode((OSPFDeadIntervalMechanism) entity, writer);
        } else if (entity instanceof OSPFHelloMultiplierMechanism) {
            // Example: a hello-multiplier entity sets detection-mechanism to HELLO_MULTIPLIER and
            // then writes only its multiplier; the dead and hello interval selectors are left
            // unset.
            writer.setValue("/pseudoOspfLostNeighborDetection", "detection-mechanism", DetectionMechanism.HELLO_MULTIPLIER);
            helloMultiplierMechanismEncoder.decode((OSPFHelloMultiplierMechanism) entity, writer);
        }
    }

}
