/*
 * Adds a "bestpath" advanced-option entry, then writes the best-path flags and the default local
 * preference.
 */
package com.cisco.ngfw.onbox.backend.decoders.bgp;

import com.cisco.ngfw.onbox.backend.adapters.SmartCLIWriter;
import com.cisco.ngfw.onbox.backend.decoders.BaseDecoder;
import com.cisco.ngfw.onbox.models.routing.bgp.BGPBestPath;

import org.springframework.stereotype.Component;

@Component
public class BGPBestPathDecoder extends BaseDecoder<BGPBestPath> {

	@Override
	public void decode(BGPBestPath bgpBestPath, SmartCLIWriter writer) {
		// Unlike the graceful-restart decoder, this has no null check, so bgpBestPath must be
		// non-null.
		writer.duplicateLast("/pseudoAdvanceOptions");
		writer.setValue("/pseudoAdvanceOptions", "advanced-option", "bestpath");
		
		writer.enableIfTrue(bgpBestPath.getAlwaysCompareMed(), "/bgpAlwaysCompareMed");
		writer.enableIfTrue(bgpBestPath.getBestPathCompareRouterId(), "/bgpBestpathRouterid");
		writer.enableIfTrue(bgpBestPath.getBestPathMedMissingAsWorst(), "/bgpBestpathMed");
		
		// The default local preference is written as a value, not through enableIfTrue like the
		// flags around it.
		writer.setValue("/bgpDefaultLocalPreference", "value", bgpBestPath.getDefaultLocalPreferenceValue());
		
		writer.enableIfTrue(bgpBestPath.getDeterministicMed(), "/bgpDeterministicMed");
	}
	
	
}
