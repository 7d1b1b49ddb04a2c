/*
 * Reduces a URL object group from JSON to its name, id and the uuids of its member URL objects.
 * The group is stored as a record implementing SqliteObjectData, with a fixed member type.
 */
package com.cisco.ngfw.onbox.backend.models.deployment;

import com.cisco.ngfw.onbox.models.URLObject;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

public class URLObjectGroupEOData extends BaseObjectEOData implements SqliteObjectData {

    private static final String GROUP_MEMBER_TYPE = "URLObject";
    /**
     * Written as object_list, holding the members' uuids in the order the input set iterates.
     */
    @JsonProperty("object_list")
    private List<String> urlObjectUuids;
    @JsonProperty("type")
    private String type;

    public URLObjectGroupEOData(@JsonProperty("name") String name,
                            @JsonProperty("objects") LinkedHashSet<URLObject> urlObjects,
                            @JsonProperty("id") String uuid,
                            @JsonProperty("type") String type) {
        setUuid(uuid);
        setName(name);
        // A null objects value leaves an empty list, not null.
        setUrlObjectUuids(new ArrayList<>());
        if (urlObjects != null) {
            for (URLObject url : urlObjects) {
                getUrlObjectUuids().add(url.getUuid());
            }
        }
        // The type always ends up "URLObject", whatever the type argument holds.
        setType(GROUP_MEMBER_TYPE);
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
