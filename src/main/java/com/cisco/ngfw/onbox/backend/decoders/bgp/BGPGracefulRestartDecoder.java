/*
 * Adds a "graceful-restart" advanced-option entry, enables graceful restart when its flag holds,
 * and writes the restart and stale-path times as delay values.
 */
package com.cisco.ngfw.onbox.backend.decoders.bgp;

import com.cisco.ngfw.onbox.backend.adapters.SmartCLIWriter;
import com.cisco.ngfw.onbox.backend.decoders.BaseDecoder;
import com.cisco.ngfw.onbox.models.routing.bgp.BGPGracefulRestart;

import org.springframework.stereotype.Component;

@Component
public class BGPGracefulRestartDecoder extends BaseDecoder<BGPGracefulRestart> {

	/* (non-Javadoc)
	 * @see com.cisco.ngfw.onbox.backend.decoders.BaseDecoder#decode(com.cisco.ngfw.onbox.models.Entity, com.cisco.ngfw.onbox.backend.adapters.SmartCLIWriter)
	 */
	@Override
	public void decode(BGPGracefulRestart gracefulRestart, SmartCLIWriter writer) {
		// A null model writes nothing at all, including no duplicateLast call, so no
		// graceful-restart entry is added.
		if(null != gracefulRestart) {
			writer.duplicateLast("/pseudoAdvanceOptions");
			writer.setValue("/pseudoAdvanceOptions", "advanced-option", "graceful-restart");
			writer.enableIfTrue(gracefulRestart.getGracefulRestart(), "/bgpGracefulRestart");
			
			// Both times use the key "delay-value", but each goes to its own path.
			writer.setValue("/bgpGracefulRestartTime", "delay-value", gracefulRestart.getGracefulRestartRestartTime());
			
			writer.setValue("/bgpGracefulStalepathTime", "delay-value", gracefulRestart.getGracefulRestartStalePathTime());
	    }
	}
}
