/*
 * Replaces the throughput lookup with three fixed interface names mapped to fixed counts. The map
 * is built fresh on every call, so a caller may change it without affecting later calls.
 */
package com.cisco.sensor.reporting.hpm;

import java.util.HashMap;
import java.util.Map;

public class MockHPMThroughput extends HPMThroughput {

	@Override
	public Map<String, Long> getThroughPutEventFieldMap() {
		Map<String, Long> throughputMap = new HashMap<String, Long>();
		throughputMap.put("GigabitEthernet1/2", 11L);
		throughputMap.put("GigabitEthernet1/1", 16L);
		throughputMap.put("diagnostic", 20L);
		
		return throughputMap;
	}

}
