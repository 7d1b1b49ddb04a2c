/*
 * Builds BGP graceful-restart settings: the enabled flag comes from whether a /bgpGracefulRestart
 * line is present, and the restart and stale-path times are read as integers from their own lines.
 */
package com.cisco.ngfw.onbox.backend.encoders.bgp;

import com.cisco.ngfw.onbox.backend.adapters.SmartCLIReader;
import com.cisco.ngfw.onbox.backend.encoders.BaseEncoder;
import com.cisco.ngfw.onbox.models.routing.bgp.BGPGracefulRestart;

import org.springframework.stereotype.Component;

@Component
public class BGPGracefulRestartEncoder extends BaseEncoder<BGPGracefulRestart> {

    @Override
    public BGPGracefulRestart encode(SmartCLIReader reader) {

        BGPGracefulRestart gracefulRestart = new BGPGracefulRestart();

        gracefulRestart.setGracefulRestart(reader.hasNext("/bgpGracefulRestart"));
        // No default argument is passed here, unlike in the timers encoder, and the stale-path
        // time uses peekIntegerValue rather than getIntegerValue.
        gracefulRestart.setGracefulRestartRestartTime(reader.getIntegerValue("/bgpGracefulRestartTime", "delay-value"));
        gracefulRestart.setGracefulRestartStalePathTime(reader.peekIntegerValue("/bgpGracefulStalepathTime", "delay-value"));

        return gracefulRestart;
    }
}
