/*
 * Reads every pending inject-map entry into its own AFInjectMap, using the qualifier that the
 * address-family context stores under bgpAfBaseInjectMapQualifier.
 */
package com.cisco.ngfw.onbox.backend.encoders.bgp.addressfamily;

import com.cisco.ngfw.onbox.backend.adapters.SmartCLIReader;
import com.cisco.ngfw.onbox.backend.encoders.BGPBaseEncoder;
import com.cisco.ngfw.onbox.models.routemap.RouteMap;
import com.cisco.ngfw.onbox.models.routing.bgp.addressfamily.AFInjectMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class AFInjectMapEncoder extends BGPBaseEncoder<AFInjectMap> {

	@Override
	public AFInjectMap encode(Map<String, String> qualifierContext, SmartCLIReader reader) {
		AFInjectMap afInjectMap = new AFInjectMap();
		afInjectMap.setInjectMap(reader.getEntityValue(RouteMap.class, qualifierContext.get("bgpAfBaseInjectMapQualifier"), "inject-map"));
		afInjectMap.setExistMap(reader.peekEntityValue(RouteMap.class, qualifierContext.get("bgpAfBaseInjectMapQualifier"), "exist-map"));
		// Only the exact option string copy-attributes sets the flag; because equals is called on
		// the literal, a null or any other option gives false.
		afInjectMap.setCopyAttributes("copy-attributes".equals(reader.peekValue(qualifierContext.get("bgpAfBaseInjectMapQualifier"), "options")));
		
		return afInjectMap;
	}

	@Override
	public List<AFInjectMap> encodeAll(Map<String, String> qualifierContext, SmartCLIReader reader) {
		List<AFInjectMap> afInjectMaps = new ArrayList<>();
		// The loop relies on encode's getEntityValue call, its only non-peek read, to move on to
		// the next entry.
		while (reader.hasNext(qualifierContext.get("bgpAfBaseInjectMapQualifier"))) {
			afInjectMaps.add(encode(qualifierContext, reader));
		}	
		return afInjectMaps;
	}

}
