/*
 * Writes an interface's OSPF protocol configuration. Cost, priority, three on/off flags,
 * retransmit interval and transmit delay go to their selectors. The lost-neighbor detection
 * mechanism and the authentication settings are then passed to their injected decoders with the
 * same writer. A null configuration writes nothing.
 */
package com.cisco.ngfw.onbox.backend.decoders.ospfinterfacesettings;

import com.cisco.ngfw.onbox.backend.adapters.SmartCLIWriter;
import com.cisco.ngfw.onbox.backend.decoders.BaseDecoder;
import com.cisco.ngfw.onbox.backend.decoders.ospf.AuthenticationBaseDecoder;
import com.cisco.ngfw.onbox.models.routing.interfaces.OSPFProtocolConfiguration;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Decoder for handling the protocols settings of the protocol.
 */
@Component
public class OSPFProtocolConfigurationDecoder extends BaseDecoder<OSPFProtocolConfiguration> {
    private OSPFLostNeighborDetectionMechanismDecoder lostNeighborDetectionMechanismDecoder;
    private AuthenticationBaseDecoder authenticationBaseDecoder;

    @Autowired
    public OSPFProtocolConfigurationDecoder(OSPFLostNeighborDetectionMechanismDecoder lostNeighborDetectionMechanismDecoder,
                                            AuthenticationBaseDecoder authenticationBaseDecoder) {
        this.lostNeighborDetectionMechanismDecoder = lostNeighborDetectionMechanismDecoder;
        this.authenticationBaseDecoder = authenticationBaseDecoder;
    }

    @Override
    public void decode(OSPFProtocolConfiguration entity, SmartCLIWriter writer) {

        if (entity != null) {
            writer.setValue("/ospfCost", "value", entity.getPacketCost());
            writer.setValue("/ospfPriority", "value", entity.getPriority());
            // The three Boolean flags go through enableIfTrue, each paired with its own selector,
            // instead of being written with setValue.
            writer.enableIfTrue(entity.getPtpNonBroadcast(), "/ospfNetwork");
            writer.enableIfTrue(entity.getFilterOutgoingLSA(), "/ospfDbFilter");
            writer.enableIfTrue(entity.getIgnoreMtuMismatch(), "/ospfMtuIgnore");
            writer.setValue("/ospfRetransmitInterval", "value", entity.getRetransmitInterval());
            writer.setValue("/ospfTransmitDelay", "value", entity.getTransmitDelay());

            // A null or unrecognised detection mechanism is tolerated, because the lost-neighbor
            // decoder writes nothing when neither of its instanceof tests matches.
            lostNeighborDetectionMechanismDecoder.decode(entity.getLostNeighborDetectionMechanism(), writer);

            // Authentication is passed on as returned; this method adds no null check for it.
            authenticationBaseDecoder.decode(entity.getAuthentication(), writer);
        }
    }
}
