/*
 * Holds one translation table as Gson fills it from JSON: the name of an id field, the name of its
 * virtual counterpart, and a list of maps that each pair an "idValue" with a "nameValue".
 */
package com.cisco.sensor.event.translators;

import java.util.List;
import java.util.Map;

public class SfEventInstance
{
	private String idEventName;
	private String virtualEventName;
	private List<Map<String, String>> translateInstances;
	
	public String getIdEventName() {
		return idEventName;
	}
	public void setIdEventName(String idEventName) {
		this.idEventName = idEventName;
	}
	public String getVirtualEventName() {
		return virtualEventName;
	}
	public void setVirtualEventName(String virtualEventName) {
		this.virtualEventName = virtualEventName;
	}
	public List<Map<String, String>> getTranslateInstances() {
		return translateInstances;
	}
	public void setTranslateInstances(List<Map<String, String>> translateInstances) {
		this.translateInstances = translateInstances;
	}

}
