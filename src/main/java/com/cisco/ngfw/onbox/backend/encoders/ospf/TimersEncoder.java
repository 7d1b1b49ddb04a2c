/*
 * Encodes OSPF timer settings from the reader into one Timers model. It fills the LSA arrival and
 * three pacing timers directly, and two injected encoders fill the LSA and SPF throttle timers
 * from the same reader.
 */
package com.cisco.ngfw.onbox.backend.encoders.ospf;

import com.cisco.ngfw.onbox.backend.adapters.SmartCLIReader;
import com.cisco.ngfw.onbox.backend.encoders.BaseEncoder;
import com.cisco.ngfw.onbox.models.routing.ospf.Timers;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class TimersEncoder extends BaseEncoder<Timers> {

    private LsaThrottleTimerEncoder lsaThrottleTimerEncoder;
    private SpfThrottleTimerEncoder spfThrottleTimerEncoder;

    @Autowired
    public TimersEncoder(final LsaThrottleTimerEncoder lsaThrottleTimerEncoder, final SpfThrottleTimerEncoder spfThrottleTimerEncoder) {
        this.lsaThrottleTimerEncoder = lsaThrottleTimerEncoder;
        this.spfThrottleTimerEncoder = spfThrottleTimerEncoder;
    }

    @Override
    public Timers encode(final SmartCLIReader reader) {
        final Timers timers = new Timers();
        // When none of these six timer entries is enabled, the throttle encoders are never called
        // and the returned Timers keeps whatever its constructor set.
        if (reader.anyEnabled("/timersLsa", "/timersPacingFlood", "/timersPacingLsaGroup", "/timersPacingRetransmission", "/timersThrottleLsa", "/timersThrottleSpf")) {
            // Each read passes the model's current value as the fallback argument, so the
            // constructor default is what the reader falls back to for that field.
            timers.setLsaArrival(reader.getIntegerValue("/timersLsa", "arrival-timer", timers.getLsaArrival()));
            timers.setFloodPacing(reader.getIntegerValue("/timersPacingFlood", "pacing-timer", timers.getFloodPacing()));
            timers.setLsaGroup(reader.getIntegerValue("/timersPacingLsaGroup", "pacing-timer", timers.getLsaGroup()));
            timers.setRetransmission(reader.getIntegerValue("/timersPacingRetransmission", "pacing-timer", timers.getRetransmission()));
            timers.setLsaThrottleTimer(lsaThrottleTimerEncoder.encode(reader));
            timers.setSpfThrottleTimer(spfThrottleTimerEncoder.encode(reader));
        }
        return timers;
    }
}
