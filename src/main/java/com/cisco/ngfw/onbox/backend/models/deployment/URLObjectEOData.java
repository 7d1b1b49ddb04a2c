/*
 * Jackson builds this EO data through the annotated constructor, which fills the inherited name
 * and uuid and its own url from the JSON properties name, id and url.
 */
package com.cisco.ngfw.onbox.backend.models.deployment;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * EO data of a URL object: its name, id and url.
 */
public class URLObjectEOData extends BaseObjectEOData implements SqliteObjectData {

    @JsonProperty("url")
    private String url;

    @JsonCreator
    public URLObjectEOData(@JsonProperty("name") String name,
                           @JsonProperty("id") String uuid,
                           @JsonProperty("url") String url) {
        setName(name);
        setUuid(uuid);
        this.url = url;
    }
}
