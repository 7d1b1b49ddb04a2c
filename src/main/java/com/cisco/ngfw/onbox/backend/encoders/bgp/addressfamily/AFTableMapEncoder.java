/*
 * Reads an optional IPv4 table map: null when no table-map entry is pending, otherwise the route
 * map plus a filter flag.
 */
package com.cisco.ngfw.onbox.backend.encoders.bgp.addressfamily;

import com.cisco.ngfw.onbox.backend.adapters.SmartCLIReader;
import com.cisco.ngfw.onbox.backend.encoders.BaseEncoder;
import com.cisco.ngfw.onbox.models.routemap.RouteMap;
import com.cisco.ngfw.onbox.models.routing.bgp.addressfamily.AFTableMap;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Component
public class AFTableMapEncoder extends BaseEncoder<AFTableMap> {

	@Override
	public AFTableMap encode(SmartCLIReader reader) {
		if (reader.hasNext("/bgpAddressFamilyIpv4TableMap")) {
			AFTableMap afTableMap = new AFTableMap();
			afTableMap.setRouteMap(reader.getEntityValue(RouteMap.class, "/bgpAddressFamilyIpv4TableMap", "route-map"));
			// Any non-blank options string sets filter; a null, empty or whitespace-only value
			// leaves it false.
			afTableMap.setFilter(StringUtils.isNotBlank(reader.peekValue("/bgpAddressFamilyIpv4TableMap", "options")));
			return afTableMap;
		}
		return null;
	}
}
