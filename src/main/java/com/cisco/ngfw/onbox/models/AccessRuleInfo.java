/*
 * Lightweight summary of an access rule: a fixed type tag plus the name, device rule id and uuid
 * copied from an AccessRule.
 */
package com.cisco.ngfw.onbox.models;

public class AccessRuleInfo {

	/**
	 * Final and initialised, so every instance reports "accessrule", and no setter exists.
	 */
	public final String type = "accessrule";

	public String name;
	public Long deviceRuleId;
	public String id;

	/**
	 * A null rule yields an instance with only the type set rather than null.
	 */
	public static AccessRuleInfo cloneParamsAndReturn(AccessRule accessRule) {
		AccessRuleInfo acRule = new AccessRuleInfo();
		if (accessRule != null) {
			acRule.deviceRuleId = accessRule.ruleId;
			acRule.name = accessRule.name;
			acRule.id = accessRule.getUuid();
		}
		return acRule;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Long getDeviceRuleId() {
		return deviceRuleId;
	}

	public void setDeviceRuleId(Long ruleId) {
		this.deviceRuleId = ruleId;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
}
