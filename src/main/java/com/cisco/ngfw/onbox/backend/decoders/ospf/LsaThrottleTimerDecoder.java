/*
 * Writes the LSA throttle timer's initial, minimum and maximum delays as three attributes of the
 * single /timersThrottleLsa path; a null timer writes nothing.
 */
package com.cisco.ngfw.onbox.backend.decoders.ospf;

import com.cisco.ngfw.onbox.backend.adapters.SmartCLIWriter;
import com.cisco.ngfw.onbox.backend.decoders.BaseDecoder;
import com.cisco.ngfw.onbox.models.routing.ospf.LsaThrottleTimer;

import org.springframework.stereotype.Component;

@Component
public class LsaThrottleTimerDecoder extends BaseDecoder<LsaThrottleTimer> {

    @Override
    public void decode(LsaThrottleTimer lsaThrottleTimer, SmartCLIWriter writer) {

        if (lsaThrottleTimer != null) {

            // The attribute names are shortened: getMinimumDelay goes to min-delay and
            // getMaximumDelay to max-delay.
            writer.setValue("/timersThrottleLsa", "initial-delay", lsaThrottleTimer.getInitialDelay());
            writer.setValue("/timersThrottleLsa", "min-delay", lsaThrottleTimer.getMinimumDelay());
            writer.setValue("/timersThrottleLsa", "max-delay", lsaThrottleTimer.getMaximumDelay());
        }
    }

}
