package com.cisco.ngfw.onbox.models;

import com.cisco.ngfw.onbox.annotations.EOTypeInfo;
import com.cisco.ngfw.onbox.models.securityintelligence.SecurityIntelligenceURL;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Group of URL objects; TreeSet needs URLObject to be comparable or a comparator, or adding
 * throws.
 */
@EOTypeInfo(eoType = "ObjectGroup")
public class URLObjectGroup extends URLObjectBase implements ExportToSqlite, SecurityIntelligenceURL {

    /**
     * Serialized as "objects" in the API.
     */
    @JsonProperty("objects")
    private SortedSet<URLObject> urls = new TreeSet<>();

    /**
     * @return the urls
     */
    public SortedSet<URLObject> getUrls() {
        return urls;
    }

    /**
     * @param urls the urls to set
     */
    public void setUrls(SortedSet<URLObject> urls) {
        this.urls = urls;
    }

}
