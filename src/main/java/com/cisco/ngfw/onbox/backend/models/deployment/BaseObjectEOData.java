package com.cisco.ngfw.onbox.backend.models.deployment;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Base of the exported objects: every object is written with its id (the uuid of the model
 * object) and its name.
 */
public abstract class BaseObjectEOData {

    private String uuid;

    private String name;

    @JsonProperty("id")
    public String getUuid() {
        return uuid;
    }

    @JsonProperty("id")
    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    @JsonProperty("name")
    public String getName() {
        return name;
    }

    @JsonProperty("name")
    public void setName(String name) {
        this.name = name;
    }
}
