/*
 * Chooses how lost OSPF neighbors are detected. The detection-mechanism enum on
 * /pseudoOspfLostNeighborDetection selects between the dead-interval and hello-multiplier
 * encoders, and the chosen encoder's result is returned as the common
 * OSPFLostNeighborDetectionMechanism type.
 */
package com.cisco.ngfw.onbox.backend.encoders.ospfinterfacesettings;

import com.cisco.ngfw.onbox.backend.adapters.SmartCLIReader;
import com.cisco.ngfw.onbox.backend.encoders.BaseEncoder;
import com.cisco.ngfw.onbox.models.routing.interfaces.DetectionMechanism;
import com.cisco.ngfw.onbox.models.routing.interfaces.OSPFDeadIntervalMechanism;
import com.cisco.ngfw.onbox.models.routing.interfaces.OSPFLostNeighborDetectionMechanism;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class OSPFLostNeighborDetectionMechanismEncoder extends BaseEncoder<OSPFLostNeighborDetectionMechanism> {

    private OSPFDeadIntervalMechanismEncoder deadIntervalMechanismEncoder;
    private OSPFHelloMultiplierMechanismEncoder helloMultiplierMechanismEncoder;

    @Autowired
    public OSPFLostNeighborDetectionMechanismEncoder(OSPFDeadIntervalMechanismEncoder deadIntervalMechanismEncoder, OSPFHelloMultiplierMechanismEncoder helloMultiplierMechanismEncoder) {
        this.deadIntervalMechanismEncoder = deadIntervalMechanismEncoder;
        this.helloMultiplierMechanismEncoder = helloMultiplierMechanismEncoder;
    }

    @Override
    public OSPFLostNeighborDetectionMechanism encode(final SmartCLIReader reader) {
        // With no detection entry, or an enum value other than the two handled, control falls to
        // the end and a default dead-interval mechanism is returned.
        if (reader.hasNext("/pseudoOspfLostNeighborDetection")) {
            final DetectionMechanism detectionValue = reader.getEnumValue(DetectionMechanism.class, "/pseudoOspfLostNeighborDetection", "detection-mechanism");
            switch (detectionValue) {
                case DEAD_INTERVAL:
                    // The dead-interval encoder returns a default object when neither interval
                    // entry is enabled, so this branch never yields null.
                    return deadIntervalMechanismEncoder.encode(reader);
                case HELLO_MULTIPLIER:
                    // This branch can return null, since the hello-multiplier encoder yields null
                    // when /ospfHelloMultiplier is absent.
                    return helloMultiplierMechanismEncoder.encode(reader);
                default:
                    break;
            }
        }
        // our default
        return new OSPFDeadIntervalMechanism();
    }
}
