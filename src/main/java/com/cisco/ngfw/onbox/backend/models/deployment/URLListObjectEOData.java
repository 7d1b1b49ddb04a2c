/*
 * Builds a URL list record from the JSON name and id. The list type, update flag and system-object
 * marker are not read from JSON. Every instance starts with type 101, needUpdate 0 and
 * systemObject "true", which only the setters can change.
 */
package com.cisco.ngfw.onbox.backend.models.deployment;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class URLListObjectEOData extends BaseObjectEOData implements SqliteObjectData {

    private Integer listType;
    private Integer needUpdate;
    private String systemObject;

    @JsonCreator
    public URLListObjectEOData(@JsonProperty("name") String name,
                               @JsonProperty("id") String uuid) {

        setName(name);
        setUuid(uuid);
        listType = 101;
        needUpdate = 0;
        // Kept as the text "true", not as a Boolean.
        systemObject = "true";
    }

    public Integer getListType() {
        return listType;
    }

    public void setListType(Integer listType) {
        this.listType = listType;
    }

    public Integer getNeedUpdate() {
        return needUpdate;
    }

    public void setNeedUpdate(Integer needUpdate) {
        this.needUpdate = needUpdate;
    }

    public String getSystemObject() {
        return systemObject;
    }

    public void setSystemObject(String systemObject) {
        this.systemObject = systemObject;
    }
}
