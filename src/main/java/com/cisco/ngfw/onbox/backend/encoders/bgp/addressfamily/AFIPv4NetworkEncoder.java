/*
 * Builds the IPv4 BGP network list from the reader in two passes. Plain network entries become new
 * AFIPv4Network objects first. Route-map entries are then merged by network-object name into those
 * objects, or appended when no name matches, so a name already collected in the first pass is not
 * added again.
 */
package com.cisco.ngfw.onbox.backend.encoders.bgp.addressfamily;

import com.cisco.ngfw.onbox.backend.adapters.SmartCLIReader;
import com.cisco.ngfw.onbox.backend.encoders.BaseEncoder;
import com.cisco.ngfw.onbox.models.NetworkObject;
import com.cisco.ngfw.onbox.models.routemap.RouteMap;
import com.cisco.ngfw.onbox.models.routing.bgp.addressfamily.AFIPv4Network;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.springframework.stereotype.Component;

@Component
public class AFIPv4NetworkEncoder extends BaseEncoder<AFIPv4Network> {

	/**
	 * Wraps the given network object and attaches the route map peeked under map-tag for the
	 * supplied qualifier, so both loops in encodeAll can share it.
	 */
	public AFIPv4Network encode(SmartCLIReader reader, String qualifier, NetworkObject networkObject) {
		AFIPv4Network afiPv4Network = new AFIPv4Network();
		afiPv4Network.setIpv4Network(networkObject);
		afiPv4Network.setRouteMap(reader.peekEntityValue(RouteMap.class, qualifier, "map-tag"));
		
		return afiPv4Network;
	}

	@Override
	public List<AFIPv4Network> encodeAll(SmartCLIReader reader) {
		List<AFIPv4Network> afiPv4Networks = new ArrayList<>();
		while (reader.hasNext("/bgpAddressFamilyIpv4NetworkAddressFamily")) {
			afiPv4Networks.add(encode(reader, "/bgpAddressFamilyIpv4NetworkAddressFamily", reader.getEntityValue(NetworkObject.class, "/bgpAddressFamilyIpv4NetworkAddressFamily", "network-object")));
		}
		while (reader.hasNext("/bgpAddressFamilyIpv4NetworkAddressFamilyRouteMap")) {
			NetworkObject networkObject = reader.getEntityValue(NetworkObject.class, "/bgpAddressFamilyIpv4NetworkAddressFamilyRouteMap", "network-object");
			// Matching is by name only, and findFirst takes the earliest element. For example,
			// with networks A and B listed, a route-map entry for B with tag M sets B's route map
			// to M and the list stays at two, while an entry for C adds a third.
			Optional<AFIPv4Network> afiPv4NetworkOptional = afiPv4Networks.stream().filter(net -> net.getIpv4Network().getName().equals(networkObject.getName())).findFirst();
			if (afiPv4NetworkOptional.isPresent()) {
				afiPv4NetworkOptional.get().setRouteMap(reader.peekEntityValue(RouteMap.class, "/bgpAddressFamilyIpv4NetworkAddressFamilyRouteMap", "map-tag"));
			} else {
				afiPv4Networks.add(encode(reader, "/bgpAddressFamilyIpv4NetworkAddressFamilyRouteMap", networkObject));
			}
		}
		
		return afiPv4Networks;
	}
}
