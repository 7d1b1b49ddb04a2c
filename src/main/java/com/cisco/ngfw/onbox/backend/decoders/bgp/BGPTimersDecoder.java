/*
 * Adds a "timers" advanced-option entry and writes the hold time, keepalive and minimum hold time
 * under "/timersBgp".
 */
package com.cisco.ngfw.onbox.backend.decoders.bgp;

import com.cisco.ngfw.onbox.backend.adapters.SmartCLIWriter;
import com.cisco.ngfw.onbox.backend.decoders.BaseDecoder;
import com.cisco.ngfw.onbox.models.routing.bgp.BGPTimers;

import org.springframework.stereotype.Component;

@Component
public class BGPTimersDecoder extends BaseDecoder<BGPTimers> {

	/* (non-Javadoc)
	 * @see com.cisco.ngfw.onbox.backend.decoders.BaseDecoder#decode(com.cisco.ngfw.onbox.models.Entity, com.cisco.ngfw.onbox.backend.adapters.SmartCLIWriter)
	 */
	@Override
	public void decode(BGPTimers bgpTimers, SmartCLIWriter writer) {
		// There is no null check, so bgpTimers must be non-null. duplicateLast runs before the
		// option name is set.
		writer.duplicateLast("/pseudoAdvanceOptions");
		writer.setValue("/pseudoAdvanceOptions", "advanced-option", "timers");
		
		// All three timers go to one path under separate keys.
		writer.setValue("/timersBgp", "hold-time", bgpTimers.getHoldTime());
		writer.setValue("/timersBgp", "keepalive-interval", bgpTimers.getKeepAlive());
		writer.setValue("/timersBgp", "min-hold-time", bgpTimers.getMinHoldTime());
	}
}
