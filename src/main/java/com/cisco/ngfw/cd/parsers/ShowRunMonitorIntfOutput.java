/*
 * Holds interface names split into a monitored list and a not-monitored list.
 */
package com.cisco.ngfw.cd.parsers;

import java.util.ArrayList;
import java.util.List;

public class ShowRunMonitorIntfOutput extends ParseOutput {

	/**
	 * Both lists start empty, and the getters return the live lists, which the parser appends to
	 * directly; a name seen both with and without "no" ends up in both lists.
	 */
	private List<String> monitoredIntfList = new ArrayList<String>();
	private List<String> noMonitoredIntfList = new ArrayList<String>();
	
	public List<String> getMonitoredIntfList() {
		return monitoredIntfList;
	}
	
	public void setMonitoredIntfList(List<String> monitoredIntfList) {
		this.monitoredIntfList = monitoredIntfList;
	}
	
	public List<String> getNoMonitoredIntfList() {
		return noMonitoredIntfList;
	}
	
	public void setNoMonitoredIntfList(List<String> noMonitoredIntfList) {
		this.noMonitoredIntfList = noMonitoredIntfList;
	}
}
