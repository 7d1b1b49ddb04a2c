/*
 * Collects one VirtualLink per /pseudoConfigureVirtualLink entry. The router id and authentication
 * are read first, then the hello, dead, retransmit and transmit-delay values, each with the
 * model's default as fallback. The shared AuthenticationBaseEncoder encodes authentication against
 * the same reader.
 */
package com.cisco.ngfw.onbox.backend.encoders.ospf;

import com.cisco.ngfw.onbox.backend.adapters.SmartCLIReader;
import com.cisco.ngfw.onbox.backend.encoders.BaseEncoder;
import com.cisco.ngfw.onbox.models.routing.ospf.VirtualLink;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class VirtualLinkEncoder extends BaseEncoder<VirtualLink> {

    private AuthenticationBaseEncoder authenticationBaseEncoder;

    @Autowired
    public VirtualLinkEncoder(AuthenticationBaseEncoder authenticationBaseEncoder) {
        this.authenticationBaseEncoder = authenticationBaseEncoder;
    }

    @Override
    public List<VirtualLink> encodeAll(final SmartCLIReader reader) {
        final List<VirtualLink> virtualLinks = new ArrayList<>();
        // The loop stops only when hasNext reports no further entry, so the reader has to move
        // past each link it consumes.
        while (reader.hasNext("/pseudoConfigureVirtualLink")) {
            final VirtualLink virtualLink = new VirtualLink();
            virtualLink.setRouterId(reader.getValue("/pseudoConfigureVirtualLink", "ip-address"));
            virtualLink.setAuthentication(authenticationBaseEncoder.encode(reader));
            virtualLink.setHelloInterval(reader.getIntegerValue("/virtualLinkHelloInterval", "value", virtualLink.getHelloInterval()));
            // The dead-interval fallback is four times the hello interval just read, capped at
            // MAX_DEAD_INTERVAL, so hello must be set first; for example, a hello of 10 gives 40.
            virtualLink.setDeadInterval(reader.getIntegerValue("/virtualLinkDeadInterval", "value", Integer.valueOf(Math.min(VirtualLink.MAX_DEAD_INTERVAL, virtualLink.getHelloInterval() * 4))));
            virtualLink.setRetransmitInterval(reader.getShortValue("/virtualLinkRetransmitInterval", "value", virtualLink.getRetransmitInterval()));
            virtualLink.setTransmitDelay(reader.getShortValue("/virtualLinkTransmitDelay", "value", virtualLink.getTransmitDelay()));
            virtualLinks.add(virtualLink);
        }
        return virtualLinks;
    }
}
