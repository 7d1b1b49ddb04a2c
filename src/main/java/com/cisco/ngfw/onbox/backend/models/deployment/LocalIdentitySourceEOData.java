package com.cisco.ngfw.onbox.backend.models.deployment;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The type Local identity source EO data.
 */
public class LocalIdentitySourceEOData extends BaseObjectEOData {

    /**
     * Instantiates a new Local identity source EO data.
     *
     * @param uuid  the uuid
     * @param _name the name
     */
    @JsonCreator
    public LocalIdentitySourceEOData(@JsonProperty("id") String uuid,
                                     @JsonProperty("name") String _name) {
        // Only the id and name are set from the JSON. Every other field keeps whatever
        // BaseObjectEOData gives it by default.
        setUuid(uuid);
        setName(_name);

    }
}
