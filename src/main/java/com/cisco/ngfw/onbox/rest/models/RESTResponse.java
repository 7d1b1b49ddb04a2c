/*
 * Wraps one entity for JSON output: its fields are unwrapped into the top level, followed by links
 * and url, with null properties omitted. The two-argument constructor derives the entity's self
 * URL from the request reference and stores it in Links; url is set only through its setter.
 */
package com.cisco.ngfw.onbox.rest.models;

import com.cisco.ngfw.onbox.annotations.ApiViewerIgnore;
import com.cisco.ngfw.onbox.models.IdEntity;
import com.cisco.ngfw.onbox.models.meta.Links;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.annotation.JsonUnwrapped;

import org.restlet.data.Reference;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({"item", "links", "url"})
@ApiViewerIgnore
public class RESTResponse {

    @JsonProperty("item")
    @JsonUnwrapped
    private IdEntity entity;

    private Links    links;

    private String url;

    public RESTResponse(IdEntity entity) {
        this.entity = entity;
    }

    // For a collection reference such as .../networks and uuid abc the link becomes
    // .../networks/abc; when the last segment, raw or decoded, already equals the uuid, or is
    // "default", the base reference is used as is.
    public RESTResponse(IdEntity entity, Reference resourceRef) {
        this(entity);
        String entityUrl = null;
        // resourceRef already points at the entity itself (or at "default")
        if (resourceRef.getLastSegment().equals(entity.getUuid()) ||
            resourceRef.getLastSegment(true).equals(entity.getUuid()) ||
            resourceRef.getLastSegment().equals("default")) {
            entityUrl = resourceRef.getBaseRef().toString();
        } else
            entityUrl = String.format("%s/%s", resourceRef.getBaseRef(), entity.getUuid() != null ? Reference.encode(entity.getUuid()) : null);
        this.links = new Links(entityUrl);
    }

    public Links getLinks() {
        return links;
    }

    public void setLinks(Links links) {
        this.links = links;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public IdEntity getEntity() {
        return entity;
    }

    public void setEntity(IdEntity entity) {
        this.entity = entity;
    }
}
