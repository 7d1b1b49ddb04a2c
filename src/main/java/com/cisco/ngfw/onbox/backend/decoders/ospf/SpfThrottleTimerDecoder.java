/*
 * Writes the three SPF throttle timer values (initial delay, minimum hold time and maximum wait
 * time) under the /timersThrottleSpf qualifier; a null timer writes nothing.
 */
package com.cisco.ngfw.onbox.backend.decoders.ospf;

import com.cisco.ngfw.onbox.backend.adapters.SmartCLIWriter;
import com.cisco.ngfw.onbox.backend.decoders.BaseDecoder;
import com.cisco.ngfw.onbox.models.routing.ospf.SpfThrottleTimer;

import org.springframework.stereotype.Component;

@Component
public class SpfThrottleTimerDecoder extends BaseDecoder<SpfThrottleTimer> {

    @Override
    public void decode(SpfThrottleTimer spfThrottleTimer, SmartCLIWriter writer){
        if(spfThrottleTimer != null) {
            writer.setValue("/timersThrottleSpf","initial-delay", spfThrottleTimer.getInitialDelay());
            writer.setValue("/timersThrottleSpf","min-hold-time", spfThrottleTimer.getMinimumHoldTime());
            writer.setValue("/timersThrottleSpf","max-wait-time", spfThrottleTimer.getMaximumWaitTime());
        }
    }
}
