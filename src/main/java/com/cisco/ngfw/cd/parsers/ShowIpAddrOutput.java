/*
 * Carries the map that the IP address parser builds from interface nameif to hardware interface
 * name; the getter returns the live map, which the parser fills in place.
 */
package com.cisco.ngfw.cd.parsers;

import java.util.HashMap;
import java.util.Map;

public class ShowIpAddrOutput extends ParseOutput{

	//Map<IntfName, IntfHwName>
	private Map<String, String> nameToHwNameMap = new HashMap<String, String>();

	public Map<String, String> getNameToHwNameMap() {
		return nameToHwNameMap;
	}

	public void setNameToHwNameMap(Map<String, String> nameToHwNameMap) {
		this.nameToHwNameMap = nameToHwNameMap;
	}
	
	
}
