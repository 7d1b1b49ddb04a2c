/*
 * Builds BGP timer settings from the single /timersBgp line, reading the keepalive interval, hold
 * time and minimum hold time.
 */
package com.cisco.ngfw.onbox.backend.encoders.bgp;

import com.cisco.ngfw.onbox.backend.adapters.SmartCLIReader;
import com.cisco.ngfw.onbox.backend.encoders.BaseEncoder;
import com.cisco.ngfw.onbox.models.routing.bgp.BGPTimers;

import org.springframework.stereotype.Component;

@Component
public class BGPTimersEncoder extends BaseEncoder<BGPTimers> {

    @Override
    public BGPTimers encode(SmartCLIReader reader) {

        BGPTimers bgpTimers = new BGPTimers();

        // Each read passes the fresh BGPTimers object's initial value as its default argument. The
        // first field uses getIntegerValue and the other two use peekIntegerValue on the same
        // line.
        bgpTimers.setKeepAlive(reader.getIntegerValue("/timersBgp", "keepalive-interval", bgpTimers.getKeepAlive()));
        bgpTimers.setHoldTime(reader.peekIntegerValue("/timersBgp", "hold-time", bgpTimers.getHoldTime()));
        bgpTimers.setMinHoldTime(reader.peekIntegerValue("/timersBgp", "min-hold-time", bgpTimers.getMinHoldTime()));

        return bgpTimers;
    }
}
