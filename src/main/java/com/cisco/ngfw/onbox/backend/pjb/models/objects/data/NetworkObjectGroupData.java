/*
 * Holds a network object group as a name, a UUID and a flat list of member UUIDs, with the member
 * type set to "NetworkObject" by every constructor. It is built either by Jackson from a request
 * carrying full member objects, or from a map whose "object_info" array has one entry per member.
 * Either way only each member's UUID is kept, in input order. Jackson writes the members under
 * "object_list" and the member type under "type".
 */
package com.cisco.ngfw.onbox.backend.pjb.models.objects.data;

import com.cisco.ngfw.onbox.models.NetworkObject;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import net.minidev.json.JSONArray;

public class NetworkObjectGroupData extends ObjectData {

	/**
	 * Member UUIDs in the order they were read; duplicates in the map form are kept as they are.
	 */
	@JsonProperty("object_list")
	private List<String> networkObjectUuids;
	@JsonProperty("type")
	private String memberType;

	private static final String GROUP_MEMBER_TYPE = "NetworkObject";

	/**
	 * The incoming "type" value is ignored and replaced by the constant. networkObjects must be
	 * non-null because the loop iterates it directly; an empty set gives an empty list.
	 */
	@JsonCreator
	public NetworkObjectGroupData(@JsonProperty("name") String name,
								  @JsonProperty("objects") LinkedHashSet<NetworkObject> networkObjects,
								  @JsonProperty("id") String uuid, @JsonProperty("type") String type) {
		super();
		setName(name);
		setUuid(uuid);
		this.networkObjectUuids = new ArrayList<String>();
		for (NetworkObject networkObject : networkObjects) {
			this.networkObjectUuids.add(networkObject.getUuid());
		}
		this.memberType = GROUP_MEMBER_TYPE;
	}

	@SuppressWarnings("unchecked")
	public NetworkObjectGroupData(Map<String, Object> networkObjectGroupDataMap) {
		super();

		setName((String)networkObjectGroupDataMap.get("name"));
		setUuid((String)networkObjectGroupDataMap.get("uuid"));
		memberType = GROUP_MEMBER_TYPE;

		networkObjectUuids = new ArrayList<String>();
		// A missing "object_info" key leaves the member list empty, not null. Each element is cast
		// to a map and its "object_uuid" read, so an entry without that key adds null to the list.
		JSONArray objectInfoArray = (JSONArray) networkObjectGroupDataMap.get("object_info");
		if(null != objectInfoArray) {
			for(int i=0; i<objectInfoArray.size(); i++) {
				Map<String, Object> objInfoMap = (Map<String, Object>)objectInfoArray.get(i);
				networkObjectUuids.add((String)objInfoMap.get("object_uuid"));
			}
		}
	}

	/**
	 * Constructor used to create object with UUID
	 * @param groupUuid UUID
	 * @param networkObjectGroupDataMap
	 */
	@SuppressWarnings("unchecked")
	public NetworkObjectGroupData(String groupUuid, Map<String, Object> networkObjectGroupDataMap) {
		super();

		setName((String)networkObjectGroupDataMap.get("name"));
		setUuid(groupUuid);
		memberType = GROUP_MEMBER_TYPE;

		networkObjectUuids = new ArrayList<String>();
		JSONArray objectInfoArray = (JSONArray) networkObjectGroupDataMap.get("object_info");
		if(null != objectInfoArray) {
			for(int i=0; i<objectInfoArray.size(); i++) {
				Map<String, Object> objInfoMap = (Map<String, Object>)objectInfoArray.get(i);
				networkObjectUuids.add((String)objInfoMap.get("object_uuid"));
			}
		}
	}

	public void setType(String memberType) {
		this.memberType = memberType;
	}

	public String getType() {
		return memberType;
	}

	public List<String> getNetworkObjectUuids(){
		return this.networkObjectUuids;
	}

	public void setNetworkObjectUuids(List<String> uuids) {
		this.networkObjectUuids = uuids;
	}
}
