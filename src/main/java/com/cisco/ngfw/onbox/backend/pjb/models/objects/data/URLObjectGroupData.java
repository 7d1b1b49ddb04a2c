/*
 * Holds a URL object group: a name, a UUID, the member UUIDs and a member type that both
 * constructors set to "URLObject". One constructor takes full URL objects and keeps each UUID in
 * set order. The other reads an "object_info" array of maps and takes each entry's "object_uuid".
 */
package com.cisco.ngfw.onbox.backend.pjb.models.objects.data;

import com.cisco.ngfw.onbox.models.URLObject;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import net.minidev.json.JSONArray;

public class URLObjectGroupData extends ObjectData {

	@JsonProperty("object_list")
	private List<String> urlObjectUuids;

	@JsonProperty("type")
	private String type;

	private static final String GROUP_MEMBER_TYPE = "URLObject";

	/**
	 * A null set gives an empty list. The "type" argument is not used.
	 */
	public URLObjectGroupData(@JsonProperty("name") String name, @JsonProperty("objects") LinkedHashSet<URLObject> urlObjects,
							  @JsonProperty("id") String uuid, @JsonProperty("type") String type) {
		super();
		this.setUuid(uuid);
		this.setName(name);
		this.setUrlObjectUuids(new ArrayList<String>());
		if (urlObjects != null) {
			for (URLObject url : urlObjects) {
				this.getUrlObjectUuids().add(url.getUuid());
			}
		}
		this.setType(GROUP_MEMBER_TYPE);
	}

	@SuppressWarnings("unchecked")
	public URLObjectGroupData(Map<String, Object> urlObjectGroupDataMap){
		super();
		// A null map leaves every field null, including the member list, instead of throwing.
		if (urlObjectGroupDataMap != null) {
			this.setName((String) urlObjectGroupDataMap.get("name"));
			this.setUuid((String) urlObjectGroupDataMap.get("uuid"));
			this.setType(GROUP_MEMBER_TYPE);
			this.urlObjectUuids = new ArrayList<String>();
			// A missing "object_info" key gives an empty list; an element without "object_uuid"
			// adds null.
			JSONArray jsonArray = (JSONArray) urlObjectGroupDataMap.get("object_info");
			if (jsonArray != null) {
				for (int i = 0; i < jsonArray.size(); i++) {
					Map<String ,Object> objMap = (Map<String, Object>) jsonArray.get(i);
					urlObjectUuids.add((String) objMap.get("object_uuid"));
				}
			}
		}
	}

	public List<String> getUrlObjectUuids() {
		return urlObjectUuids;
	}

	public void setUrlObjectUuids(List<String> urlObjectUuids) {
		this.urlObjectUuids = urlObjectUuids;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
}
