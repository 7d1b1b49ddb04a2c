package com.cisco.ngfw.onbox.models;

/**
 * The class holds the operational view of objects that reside in the ISE server.
 * These objects are used in condition properties of rules.
 */
public class SecurityGroupTag extends OperationalEntity {

	/**
	 * The fields are public and have no validation; this is a read-only operational view built
	 * from the constructor.
	 */
	public Integer tag;
	public String name;
	public String description;
	public Boolean deleted;

	public SecurityGroupTag(Integer tag, String name, String description, String iseUuid, Boolean deleted) {
		this.tag = tag;
		this.name = name;
		this.description = description;
		// The ISE UUID is stored as the entity UUID.
		this.setUuid(iseUuid);
		this.deleted = deleted;
	}
}
