/*
 * Reads the graceful-restart HA mode of an IPv4 BGP neighbor from a fixed CLI path, without any
 * qualifier context.
 */
package com.cisco.ngfw.onbox.backend.encoders.bgp.neighbor;

import com.cisco.ngfw.onbox.backend.adapters.SmartCLIReader;
import com.cisco.ngfw.onbox.backend.encoders.BaseEncoder;
import com.cisco.ngfw.onbox.models.routing.bgp.neighbor.NeighborHAMode;

import org.springframework.stereotype.Component;

@Component
public class NeighborHAModeEncoder extends BaseEncoder<NeighborHAMode> {

    @Override
    public NeighborHAMode encode(SmartCLIReader reader) {
        final NeighborHAMode neighborHAMode = new NeighborHAMode();
        // Only the exact option "disable" sets the flag; any other value, or a null value, gives
        // false, since "disable".equals(null) is false.
        neighborHAMode.setDisable("disable".equals(
                reader.getValue("/bgpAddressFamilyIpv4NeighborHaModeGracefulRestart", "options")));
        return neighborHAMode;
    }
}
