/*
 * Wraps a URL group referenced by a rule for JSON binding. Jackson builds it from the group's
 * objects, name and id, and it keeps only the member count, the name, the GROUP type and the id as
 * the value.
 */
package com.cisco.ngfw.onbox.backend.pjb.models.access.urls;

import com.cisco.ngfw.onbox.models.URLObjectBase;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Set;

public class PolicyRuleURLGroup extends BaseURLData {
	
	private int count;
	
	/**
	 * @return the count
	 */
	public int getCount() {
		return count;
	}

	/**
	 * @param count the count to set
	 */
	public void setCount(int count) {
		this.count = count;
	}

	public PolicyRuleURLGroup(@JsonProperty("objects")Set<URLObjectBase> urlgroup, 
			@JsonProperty("name") String name, @JsonProperty("id") String uuid, @JsonProperty("type") String type) {
		// A null objects set counts as zero, and a set of three members gives 3.
		count = (urlgroup == null) ? 0 :urlgroup.size();
		this.setName(name);
		this.setType(PolicyRuleURLType.GROUP);
		this.setValue(uuid);
	}

}
