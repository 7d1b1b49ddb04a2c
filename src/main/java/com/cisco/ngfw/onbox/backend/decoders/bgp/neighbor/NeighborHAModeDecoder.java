/*
 * Writes a neighbor's HA-mode settings to fixed IPv4 address-family paths: it adds a remote-AS
 * options entry marked 'ha-mode', then sets the graceful-restart options value from the model's
 * disable flag.
 */
package com.cisco.ngfw.onbox.backend.decoders.bgp.neighbor;

import com.cisco.ngfw.onbox.backend.adapters.SmartCLIWriter;
import com.cisco.ngfw.onbox.backend.decoders.BaseDecoder;
import com.cisco.ngfw.onbox.models.routing.bgp.neighbor.NeighborHAMode;

import org.springframework.stereotype.Component;

@Component
public class NeighborHAModeDecoder extends BaseDecoder<NeighborHAMode> {

    @Override
    public void decode(NeighborHAMode entity, SmartCLIWriter writer) {
        if (null != entity) {
            // duplicateLast runs before the 'settings' value on the same path; a null model writes
            // nothing.
            writer.duplicateLast("/pseudoBgpAddressFamilyIpv4RemoteAsNeighborOptions");
            writer.setValue("/pseudoBgpAddressFamilyIpv4RemoteAsNeighborOptions", "settings", "ha-mode");
            // A null or false isDisable value writes null for options instead of
            // "disable".
            writer.setValue("/bgpAddressFamilyIpv4NeighborHaModeGracefulRestart", "options",
                    Boolean.TRUE.equals(entity.isDisable()) ? "disable" : null);
        }
    }

}
