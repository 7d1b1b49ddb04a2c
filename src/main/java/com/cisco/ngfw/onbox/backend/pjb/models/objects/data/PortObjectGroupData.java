/*
 * Holds a port (service) object group: a name, a UUID, the member UUIDs and a member type that
 * every constructor sets to "ServiceObject". Jackson builds it from a request with full member
 * objects and keeps only each member's UUID, in set order. The map constructor reads a nested
 * "data" map and stores its "object_list" and "object_info" values as they are. Both lists are
 * written under their own JSON names, together with "type".
 */
package com.cisco.ngfw.onbox.backend.pjb.models.objects.data;

import com.cisco.ngfw.onbox.models.GenericPortObject;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

public class PortObjectGroupData extends ObjectData {

	@JsonProperty("object_list")
	private List<String> serviceObjectUuids;

	@JsonProperty("type")
	private String memberType;

	/**
	 * Per-member detail maps. Only the map constructor fills this field, so it stays null after
	 * Jackson creation.
	 */
	@JsonProperty("object_info")
	private List<Map<String, String>> serviceObjectInfo;


	private static final String GROUP_MEMBER_TYPE = "ServiceObject";

	/**
	 * A null member set gives an empty list. The "version" and "type" arguments are not used.
	 */
	@JsonCreator
	public PortObjectGroupData(@JsonProperty("name") String name, @JsonProperty("id") String uuid,
	 		@JsonProperty("objects") LinkedHashSet<GenericPortObject> portObjects, 
			@JsonProperty("version") String version, @JsonProperty("type") String type) {
		this.setName(name);
		this.setUuid(uuid);
		List<String> objectIds = new ArrayList<String>();
		if (portObjects != null) {
			for (GenericPortObject portObject: portObjects) {
				objectIds.add(portObject.getUuid());
			}
		}
		this.setServiceObjectUuids(objectIds);
		this.setMemberType(GROUP_MEMBER_TYPE);
	}

	@SuppressWarnings("unchecked")
	public PortObjectGroupData(Map<String, Object> map) {
		// "uuid" sits at the top level, while the name and members sit under "data". A missing
		// "uuid", "data" or "name" key throws NullPointerException.
		this.setUuid(map.get("uuid").toString());
		Map<String, Object> dataMap = (Map<String, Object>) map.get("data");
		this.setName(dataMap.get("name").toString());
		this.setMemberType(GROUP_MEMBER_TYPE);
		// These casts are unchecked and copy no elements, so a missing key stores null.
		this.setServiceObjectUuids((List<String>)dataMap.get("object_list"));
		this.setServiceObjectInfo((List<Map<String, String>>)dataMap.get("object_info"));
	}

	public List<String> getServiceObjectUuids() {
		return serviceObjectUuids;
	}

	public void setServiceObjectUuids(List<String> serviceObjectUuids) {
		this.serviceObjectUuids = serviceObjectUuids;
	}

	public String getMemberType() {
		return memberType;
	}

	public void setMemberType(String memberType) {
		this.memberType = memberType;
	}

	public List<Map<String, String>> getServiceObjectInfo() {
		return serviceObjectInfo;
	}

	public void setServiceObjectInfo(List<Map<String, String>> serviceObjectInfo) {
		this.serviceObjectInfo = serviceObjectInfo;
	}
}
