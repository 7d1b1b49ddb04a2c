/*
 * Holds platform syslog entries read from SSP JSON, ignoring unknown keys.
 */
package com.cisco.ngfw.onbox.ssp.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SSPSyslog extends SSPEntity {

	/**
	 * Starts empty, so the getter returns an empty list when the key is absent, unless null is
	 * passed to the setter.
	 */
	private List<CommSyslogPlatform> commSyslogPlatform = new ArrayList<>();

	public List<CommSyslogPlatform> getCommSyslogPlatform() {
		return commSyslogPlatform;
	}

	public void setCommSyslogPlatform(List<CommSyslogPlatform> commSyslogPlatform) {
		this.commSyslogPlatform = commSyslogPlatform;
	}
	
}
