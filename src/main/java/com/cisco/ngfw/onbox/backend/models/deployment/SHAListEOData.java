package com.cisco.ngfw.onbox.backend.models.deployment;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * EO data of a clean list or custom detection list: its name and id.
 */
public class SHAListEOData extends BaseObjectEOData implements SqliteObjectData {

    @JsonCreator
    public SHAListEOData(@JsonProperty("name") String name,
                         @JsonProperty("id") String uuid) {
        setName(name);
        setUuid(uuid);
    }
}
