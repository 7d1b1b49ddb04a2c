/*
 * Builds the deployment record for an IP list object from its name and uuid alone. The constructor
 * fixes the list type, update flag and system-object marker, and only the setters can change them
 * afterwards.
 */
package com.cisco.ngfw.onbox.backend.models.deployment;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class IPListObjectEOData extends BaseObjectEOData
        implements SqliteObjectData {
    /**
     * Boxed types, so the setters can store null where the constructor always stores a value.
     */
    private Integer listType;
    private Integer needUpdate;
    private String systemObject;

    @JsonCreator
    public IPListObjectEOData(@JsonProperty("name") String name,
                              @JsonProperty("id") String uuid) {
        this.setName(name);
        this.setUuid(uuid);

        // Fixed list type, no pending update, marked as a system object.
        this.listType = 101;
        this.needUpdate = 0;
        // Holds the text "true", not a boolean.
        this.systemObject = "true";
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
