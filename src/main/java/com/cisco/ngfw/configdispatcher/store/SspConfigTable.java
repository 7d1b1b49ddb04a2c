/*
 * Carries one config record: a dnOrClass string, an int level, a JSON payload string and a JSON
 * string of other keys, each with a getter and setter. The four constants hold lowercase names
 * that match those fields.
 */
package com.cisco.ngfw.configdispatcher.store;

public class SspConfigTable {
	private String dnOrClass;
	private int level;
	private String jsonPayload;
	private String otherKeysJson;
	public static final String DN_OR_CLASS = "dnorclass";
	public static final String LEVEL = "level";
	public static final String JSON_PAYLOAD = "jsonpayload";
	public static final String OTHER_KEYS_JSON = "otherkeysjson";

	public String getDnOrClass() {
		return dnOrClass;
	}

	public void setDnOrClass(String dnOrClass) {
		this.dnOrClass = dnOrClass;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public String getJsonPayload() {
		return jsonPayload;
	}

	public void setJsonPayload(String jsonPayload) {
		this.jsonPayload = jsonPayload;
	}

	public String getOtherKeysJson() {
		return otherKeysJson;
	}

	public void setOtherKeysJson(String otherKeysJson) {
		this.otherKeysJson = otherKeysJson;
	}
}
