/*
 * Builds an SPF throttle timer from a /timersThrottleSpf entry, filling the initial delay, minimum
 * hold time and maximum wait time as integers.
 */
package com.cisco.ngfw.onbox.backend.encoders.ospf;

import com.cisco.ngfw.onbox.backend.adapters.SmartCLIReader;
import com.cisco.ngfw.onbox.backend.encoders.BaseEncoder;
import com.cisco.ngfw.onbox.models.routing.ospf.SpfThrottleTimer;

import org.springframework.stereotype.Component;

@Component
public class SpfThrottleTimerEncoder extends BaseEncoder<SpfThrottleTimer> {
    @Override
    public SpfThrottleTimer encode(final SmartCLIReader reader) {
        if (reader.hasNext("/timersThrottleSpf")) {
            final SpfThrottleTimer spfThrottleTimer = new SpfThrottleTimer();
            // The initial delay uses getIntegerValue, and the two later fields use
            // peekIntegerValue on the same entry, as the LSA throttle encoder does.
            spfThrottleTimer.setInitialDelay(reader.getIntegerValue("/timersThrottleSpf", "initial-delay"));
            spfThrottleTimer.setMinimumHoldTime(reader.peekIntegerValue("/timersThrottleSpf", "min-hold-time"));
            spfThrottleTimer.setMaximumWaitTime(reader.peekIntegerValue("/timersThrottleSpf", "max-wait-time"));
            return spfThrottleTimer;
        }
        // A default-constructed timer, not null, is returned when no entry exists.
        return new SpfThrottleTimer();
    }
}
