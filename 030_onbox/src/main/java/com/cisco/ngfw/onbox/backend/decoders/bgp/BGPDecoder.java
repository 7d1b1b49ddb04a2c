/*
 * Writes a BGP model's router-level settings into a SmartCLIWriter, then hands its nested parts to
 * sub-decoders that Spring supplies through the constructor. Scalar settings such as the AS
 * number, maxas limit and router ID go straight to setValue. Each on/off option enables either its
 * positive or its negated path, and also records "enable" or "disable" under a matching pseudo
 * path. The timers, graceful-restart, best-path, IPv4 and IPv6 decoders run last, in that order,
 * and all of them write into the same writer.
 */
package com.cisco.ngfw.onbox.backend.decoders.bgp;

import com.cisco.ngfw.onbox.backend.adapters.SmartCLIWriter;
import com.cisco.ngfw.onbox.backend.decoders.BaseDecoder;
import com.cisco.ngfw.onbox.backend.decoders.bgp.addressfamily.AFIPv4Decoder;
import com.cisco.ngfw.onbox.backend.decoders.bgp.addressfamily.AFIPv6Decoder;
import com.cisco.ngfw.onbox.models.routing.bgp.BGP;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class BGPDecoder extends BaseDecoder<BGP> {
	
	private AFIPv4Decoder afiPv4Decoder;
	private AFIPv6Decoder afiPv6Decoder;
	private BGPBestPathDecoder bestPathDecoder;
	private BGPGracefulRestartDecoder gracefulRestartDecoder;
	private BGPTimersDecoder timersDecoder;
	
	@Autowired
	public BGPDecoder(
		AFIPv4Decoder afiPv4Decoder,
		AFIPv6Decoder afiPv6Decoder,
		BGPBestPathDecoder bestPathDecoder,
		BGPGracefulRestartDecoder gracefulRestartDecoder,
		BGPTimersDecoder timersDecoder
	) {
		
		this.afiPv4Decoder = afiPv4Decoder;
		this.afiPv6Decoder = afiPv6Decoder;
		this.bestPathDecoder = bestPathDecoder;
		this.gracefulRestartDecoder = gracefulRestartDecoder;
		this.timersDecoder = timersDecoder;
	}


	@Override
	public void decode(BGP entity, SmartCLIWriter writer) {
		writer.setValue("/bgp", "as-number", entity.getAsNumber());
		writer.enableIfTrue(entity.getAsnotationDot(), "/bgpAsnotationDot");
		writer.setValue("/bgpMaxasLimit", "value", entity.getMaxasLimit());
		// Each boolean option is written in two forms. The flag picks the real path: true selects
		// "/bgpLogNeighborChanges" and false selects "/noBgpLogNeighborChanges". It also sets a
		// "state" value of "enable" or "disable" on the pseudo path.
		writer.setValue("/pseudoBgpLogNeighborChanges", "state", entity.getLogNeighborChanges() ? "enable" : "disable");
		writer.enable(entity.getLogNeighborChanges() ? "/bgpLogNeighborChanges" : "/noBgpLogNeighborChanges" );
		
		writer.enable(entity.getTransportPathMtuDiscovery() ? "/bgpTransport" 
		                                                    : "/noBgpTransport");
		
		writer.setValue("/pseudoBgpTransport", "state", entity.getTransportPathMtuDiscovery() ? "enable" : "disable");
		
		writer.enable(entity.getFastExternalFallOver() ? "/bgpFastExternalFallOver" 
		                                               : "/noBgpFastExternalFallOver");
		
		writer.setValue("/pseudoBgpFastExternalFallOver", "state",
		                        entity.getFastExternalFallOver() ? "enable" : "disable");
		
		writer.enable(entity.getEnforceFirstAs() ? "/bgpEnforceFirstAs" 
                                                 : "/noBgpEnforceFirstAs");
		
		writer.setValue("/pseudoBgpEnforceFirstAs", "state", entity.getEnforceFirstAs() ? "enable" : "disable");
		
		writer.setValue("/bgpRouterId", "router-id", entity.getRouterId());
		
		// The order matters because the timers, graceful-restart and best-path decoders each call
		// duplicateLast on "/pseudoAdvanceOptions" before setting their option, so this sequence
		// fixes the order of those entries.
		timersDecoder.decode(entity.getBgpTimers(), writer);
		gracefulRestartDecoder.decode(entity.getBgpGracefulRestart(), writer);
		bestPathDecoder.decode(entity.getBgpBestPath(), writer);
		afiPv4Decoder.decode(entity.getAddressFamilyIPv4(), writer);
		afiPv6Decoder.decode(entity.getAddressFamilyIPv6(), writer);
		
	}
	
}
