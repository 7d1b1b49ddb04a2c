/*
 * Holds a network object's name, uuid and list of IP strings, serialized as "ip". The Jackson
 * constructor wraps its single "value" into a one-element list. The map constructor copies every
 * entry of the stored "data.ip" JSON array.
 */
package com.cisco.ngfw.onbox.backend.pjb.models.objects.data;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minidev.json.JSONArray;

/**
 * Object data model to capture supplementary WS request/response parameters for
 * Network Objects
 */
public class NetworkObjectData extends ObjectData {

    @JsonProperty("ip")
    private List<String> ipList;

    /**
     * A null value is still added, which gives the one-element list [null].
     */
    @JsonCreator
    public NetworkObjectData(@JsonProperty("name") String name, @JsonProperty("value") String ip,
        @JsonProperty("id") String uuid) {
        super();
        setName(name);
        ipList = new ArrayList<>();
        ipList.add(ip);
        setUuid(uuid);
    }

    @SuppressWarnings("unchecked")
    public NetworkObjectData(Map<String, Object> uuid2DataMap) {
        super();
        setUuid(uuid2DataMap.get("uuid").toString());
        Map<String, Object> dataMap = (Map<String, Object>)uuid2DataMap.get("data");
        setName((String)dataMap.get("name"));
        // The cast needs a json-smart JSONArray, and each element must be a String or the cast
        // fails. A missing "ip" key makes size() throw a NullPointerException.
        JSONArray ipJsonArray = (JSONArray)dataMap.get("ip");
        ipList = new ArrayList<>();
        for(int i = 0; i < ipJsonArray.size(); i++) {
            ipList.add((String)ipJsonArray.get(i));
        }
    }

    /**
     * Returns the stored list itself, so changes made by the caller change this object.
     */
    public List<String> getIp() {
        return ipList;
    }

    public void setIp(List<String> ip) {
        this.ipList = ip;
    }
}
