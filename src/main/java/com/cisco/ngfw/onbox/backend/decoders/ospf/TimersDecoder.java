/*
 * Writes an OSPF timers model into the CLI writer. Four scalar timer values go to their own
 * selectors. The LSA and SPF throttle timer sub-models are then handed to their injected decoders
 * with the same writer. A null model writes nothing.
 */
package com.cisco.ngfw.onbox.backend.decoders.ospf;

import com.cisco.ngfw.onbox.backend.adapters.SmartCLIWriter;
import com.cisco.ngfw.onbox.backend.decoders.BaseDecoder;
import com.cisco.ngfw.onbox.models.routing.ospf.Timers;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class TimersDecoder extends BaseDecoder<Timers> {
    private LsaThrottleTimerDecoder lsaThrottleTimerDecoder;
    private SpfThrottleTimerDecoder spfThrottleTimerDecoder;

    @Autowired
    public TimersDecoder(LsaThrottleTimerDecoder lsaThrottleTimerDecoder, SpfThrottleTimerDecoder spfThrottleTimerDecoder) {
        this.lsaThrottleTimerDecoder = lsaThrottleTimerDecoder;
        this.spfThrottleTimerDecoder = spfThrottleTimerDecoder;
    }

    @Override
    public void decode(Timers timers, SmartCLIWriter writer) {
        // The null check covers only the timers object; the two throttle timer values are passed
        // on as returned, null or not.
        if (timers != null) {
            writer.setValue("/timersLsa", "arrival-timer", timers.getLsaArrival());
            writer.setValue("/timersPacingFlood", "pacing-timer", timers.getFloodPacing());
            writer.setValue("/timersPacingLsaGroup", "pacing-timer", timers.getLsaGroup());
            writer.setValue("/timersPacingRetransmission", "pacing-timer", timers.getRetransmission());
            lsaThrottleTimerDecoder.decode(timers.getLsaThrottleTimer(), writer);
            spfThrottleTimerDecoder.decode(timers.getSpfThrottleTimer(), writer);
        }
    }
}
