/*
 * Encodes per-interface OSPF protocol settings. Authentication is always encoded first through the
 * shared AuthenticationBaseEncoder. The remaining fields are filled only when at least one of the
 * eight listed entries is enabled, and lost-neighbor detection is delegated to its own encoder
 * reading from the same reader.
 */
package com.cisco.ngfw.onbox.backend.encoders.ospfinterfacesettings;

import com.cisco.ngfw.onbox.backend.adapters.SmartCLIReader;
import com.cisco.ngfw.onbox.backend.encoders.BaseEncoder;
import com.cisco.ngfw.onbox.backend.encoders.ospf.AuthenticationBaseEncoder;
import com.cisco.ngfw.onbox.models.routing.interfaces.OSPFProtocolConfiguration;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class OSPFProtocolConfigurationEncoder extends BaseEncoder<OSPFProtocolConfiguration> {

    private OSPFLostNeighborDetectionMechanismEncoder lostNeighborDetectionMechanismEncoder;
    private AuthenticationBaseEncoder authenticationBaseEncoder;

    @Autowired
    public OSPFProtocolConfigurationEncoder(OSPFLostNeighborDetectionMechanismEncoder lostNeighborDetectionMechanismEncoder, AuthenticationBaseEncoder authenticationBaseEncoder) {
        this.lostNeighborDetectionMechanismEncoder = lostNeighborDetectionMechanismEncoder;
        this.authenticationBaseEncoder = authenticationBaseEncoder;
    }

    @Override
    public OSPFProtocolConfiguration encode(final SmartCLIReader reader) {
        final OSPFProtocolConfiguration ospfProtocolConfiguration = new OSPFProtocolConfiguration();
        ospfProtocolConfiguration.setAuthentication(authenticationBaseEncoder.encode(reader));
        // If none of these entries is enabled, cost, priority, the three flags, the retransmit and
        // transmit-delay values and the detection mechanism are left as the constructor set them.
        if (reader.anyEnabled("/ospfCost", "/ospfPriority", "/ospfNetwork", "/ospfDbFilter", "/ospfMtuIgnore", "/ospfRetransmitInterval", "/ospfTransmitDelay", "/pseudoOspfLostNeighborDetection")) {
            // Cost and priority are read without a fallback argument. The retransmit and
            // transmit-delay reads below differ, passing the model's defaults as their fallback.
            ospfProtocolConfiguration.setPacketCost(reader.getIntegerValue("/ospfCost", "value"));
            ospfProtocolConfiguration.setPriority(reader.getShortValue("/ospfPriority", "value"));
            // Each of the three booleans records only whether its entry is present. For example,
            // an /ospfNetwork entry sets point-to-point non-broadcast to true, and no value is
            // read from it.
            ospfProtocolConfiguration.setPtpNonBroadcast(reader.hasNext("/ospfNetwork"));
            ospfProtocolConfiguration.setFilterOutgoingLSA(reader.hasNext("/ospfDbFilter"));
            ospfProtocolConfiguration.setIgnoreMtuMismatch(reader.hasNext("/ospfMtuIgnore"));
            ospfProtocolConfiguration.setLostNeighborDetectionMechanism(lostNeighborDetectionMechanismEncoder.encode(reader));
            ospfProtocolConfiguration.setRetransmitInterval(reader.getShortValue("/ospfRetransmitInterval", "value", ospfProtocolConfiguration.getRetransmitInterval()));
            ospfProtocolConfiguration.setTransmitDelay(reader.getShortValue("/ospfTransmitDelay", "value", ospfProtocolConfiguration.getTransmitDelay()));
        }

        return ospfProtocolConfiguration;
    }
}
