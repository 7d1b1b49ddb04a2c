/*
 * Builds an LSA throttle timer from the reader's /timersThrottleLsa entry, filling the initial,
 * minimum and maximum delays as integers.
 */
package com.cisco.ngfw.onbox.backend.encoders.ospf;

import com.cisco.ngfw.onbox.backend.adapters.SmartCLIReader;
import com.cisco.ngfw.onbox.backend.encoders.BaseEncoder;
import com.cisco.ngfw.onbox.models.routing.ospf.LsaThrottleTimer;

import org.springframework.stereotype.Component;

@Component
public class LsaThrottleTimerEncoder extends BaseEncoder<LsaThrottleTimer> {
    @Override
    public LsaThrottleTimer encode(final SmartCLIReader reader) {
        // The initial delay is read with getIntegerValue and the other two delays with
        // peekIntegerValue on the same qualifier.
        if (reader.hasNext("/timersThrottleLsa")) {
            final LsaThrottleTimer lsaThrottleTimer = new LsaThrottleTimer();
            lsaThrottleTimer.setInitialDelay(reader.getIntegerValue("/timersThrottleLsa", "initial-delay"));
            lsaThrottleTimer.setMinimumDelay(reader.peekIntegerValue("/timersThrottleLsa", "min-delay"));
            lsaThrottleTimer.setMaximumDelay(reader.peekIntegerValue("/timersThrottleLsa", "max-delay"));
            return lsaThrottleTimer;
        }
        // When no entry exists, the caller gets a default-constructed timer rather than null,
        // unlike the MD5 and password encoders.
        return new LsaThrottleTimer();
    }
}
