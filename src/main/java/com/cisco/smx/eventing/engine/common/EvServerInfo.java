/*
 * Serializable holder for facts reported about the event server: disk usage details in an untyped
 * map and the oldest event times in the main and the external store. Both times start at -1 until
 * set, and the map starts null.
 */
package com.cisco.smx.eventing.engine.common;

import java.io.Serializable;
import java.util.Map;

/**
 * This class encapsulates parameters known about the EvServer.
 */
public class EvServerInfo implements Serializable {
	private static final long serialVersionUID = -3447365095724197457L;
	
	Map diskUsageDetails = null;
	long oldestEventTime = -1;
    long oldestEventTimeInExtStore = -1;
    
    public long getOldestEventTimeInExtStore() {
		return oldestEventTimeInExtStore;
	}

	public void setOldestEventTimeInExtStore(long oldestEventTimeInExtStore) {
		this.oldestEventTimeInExtStore = oldestEventTimeInExtStore;
	}

	public Map getDiskUsageDetails() {
		return diskUsageDetails;
	}

	public void setDiskUsageDetails(Map diskUsageDetails) {
		this.diskUsageDetails = diskUsageDetails;
	}

	public long getOldestEventTime() {
		return oldestEventTime;
	}

	public void setOldestEventTime(long oldestEventTime) {
		this.oldestEventTime = oldestEventTime;
	}

}
