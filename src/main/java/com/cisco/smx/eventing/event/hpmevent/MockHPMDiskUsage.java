/*
 * Overrides readDiskUsage to return a fixed map of total 20, available 10 and used 10, so no df
 * process is ever started.
 */
package com.cisco.smx.eventing.event.hpmevent;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class MockHPMDiskUsage extends HPMDiskUsage{

	@Override
	public Map<String, Long> readDiskUsage() throws IOException {
		Map<String,Long> diskUsageMap=new HashMap<String, Long>();		
		diskUsageMap.put("total", 20l);
		diskUsageMap.put("available", 10l);
		diskUsageMap.put("used", 10l);
		return diskUsageMap;
	}

}
