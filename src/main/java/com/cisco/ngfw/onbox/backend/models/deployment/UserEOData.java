/*
 * Copies a user's JSON id and name into the base record's uuid and name.
 */
package com.cisco.ngfw.onbox.backend.models.deployment;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class UserEOData extends BaseObjectEOData {

    @JsonCreator
    public UserEOData(@JsonProperty("id") String uuid, @JsonProperty("name") String _username) {
        setUuid(uuid);
        setName(_username);
    }
}
