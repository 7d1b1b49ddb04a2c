/*
 * Carries one URL object to Perl; Jackson builds it through the creator from the "name", "url" and
 * "id" keys.
 */
package com.cisco.ngfw.onbox.backend.pjb.models.objects.data;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Object data of a URL object: its name, uuid and the URL it matches.
 */
public class URLObjectData extends ObjectData {

    @JsonProperty("url")
    private String url;

    /**
     * The uuid is read from the "id" key but written back under the inherited "uuid" property, so
     * the input and output keys differ.
     */
    @JsonCreator
    public URLObjectData(@JsonProperty("name") String name, @JsonProperty("url") String url,
        @JsonProperty("id") String uuid) {
        super();
        setName(name);
        this.url = url;
        setUuid(uuid);
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
