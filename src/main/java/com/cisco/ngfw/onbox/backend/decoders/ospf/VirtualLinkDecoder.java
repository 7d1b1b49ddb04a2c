package com.cisco.ngfw.onbox.backend.decoders.ospf;

import com.cisco.ngfw.onbox.backend.adapters.SmartCLIWriter;
import com.cisco.ngfw.onbox.backend.decoders.BaseDecoder;
import com.cisco.ngfw.onbox.models.routing.ospf.VirtualLink;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Decoder for handling the virtual link settings under OSPF section.
 */
@Component
public class VirtualLinkDecoder extends BaseDecoder<VirtualLink> {
    private AuthenticationBaseDecoder authenticationBaseDecoder;

    @Autowired
    public VirtualLinkDecoder(AuthenticationBaseDecoder authenticationBaseDecoder) {
        this.authenticationBaseDecoder = authenticationBaseDecoder;
    }

    @Override
    public void decode(VirtualLink virtualLink, SmartCLIWriter writer) {
        // Each virtual link gets its own entry: duplicate the last pseudo selector and fill it in.
        if (virtualLink != null) {
            // Duplicating before writing keeps earlier links' selectors intact; skipping it would
            // overwrite the previous virtual link with this one.
            writer.duplicateLast("/pseudoConfigureVirtualLink");
            writer.setValue("/pseudoConfigureVirtualLink", "ip-address", virtualLink.getRouterId());
            // The "properties" option selects the per-link settings form, which the interval and
            // authentication values below rely on.
            writer.setValue("/pseudoConfigureVirtualLink", "option", "properties");
            // Enable all the properties of the virtual link index configured above.
            writer.enable("/virtualLink");
            // Authentication is written after the link is enabled so it lands under this link's
            // entry, not a prior one.
            authenticationBaseDecoder.decode(virtualLink.getAuthentication(), writer);
            writer.setValue("/virtualLinkDeadInterval",
                    "value",
                    virtualLink.getDeadInterval());
            writer.setValue("/virtualLinkHelloInterval",
                    "value",
                    virtualLink.getHelloInterval());
            writer.setValue("/virtualLinkRetransmitInterval",
                    "value",
                    virtualLink.getRetransmitInterval());
            writer.setValue("/virtualLinkTransmitDelay",
                    "value",
                    virtualLink.getTransmitDelay());
        }
    }
}
