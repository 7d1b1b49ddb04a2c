/*
 * Carries a named list of IP strings with a uuid, filled either from JSON network objects or from
 * a stored map holding a uuid and a data map.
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

public class DeviceAccessListData extends ObjectData {
	
	/**
	 * Serialized under the JSON name "ip".
	 */
	@JsonProperty("ip")
	private List<String> ipList;
	
    public DeviceAccessListData(){
    	
    }

	/**
	 * Only each network object's value is kept, in the set's insertion order; a null set leaves an
	 * empty list.
	 */
	@JsonCreator
	public DeviceAccessListData(@JsonProperty("name") String name, @JsonProperty("networkObjects")LinkedHashSet<NetworkObject> ip,
			@JsonProperty("id") String uuid){
		this.setName(name);
		this.ipList = new ArrayList<String>();
		if(ip!=null){
		for (NetworkObject temp : ip) {
			this.ipList.add(temp.getValue());
  		}
		}
		this.setUuid(uuid);
	}
	
	/**
	 * Expects a uuid and a data map that holds a name and an "ip" entry that is a JSONArray of
	 * strings; a missing entry or a different type throws.
	 */
	public DeviceAccessListData(Map<String,Object> map){
		setUuid(map.get("uuid").toString());
        Map<String,Object> dataMap = (Map<String,Object>) map.get("data");
        this.setName((String)dataMap.get("name"));
        JSONArray ipJsonArray = (JSONArray)dataMap.get("ip");
        this.ipList = new ArrayList<String>();
        for(int i=0;i<ipJsonArray.size();i++){
        	this.ipList.add((String)ipJsonArray.get(i));
        }
        
	}
	
	public List<String> getIpList() {
		return ipList;
	}
	
	public void setIpList(List<String> ipList) {
		this.ipList = ipList;
	}
}
