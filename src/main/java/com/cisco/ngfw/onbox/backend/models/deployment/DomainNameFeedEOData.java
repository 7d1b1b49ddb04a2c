package com.cisco.ngfw.onbox.backend.models.deployment;

import com.cisco.ngfw.onbox.models.securityintelligence.DNSListType;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;
import java.util.Map;

/**
 * DNS domain feed EO (Element Object) for writing into sqlite db.
 */
public class DomainNameFeedEOData extends DNSListObjectEOData {
    /**
     * source field in JSON:
     * listURL: the URL to fetch the domain name feed
     * updateFreq: update frequency of the DNS list, set to 0
     */
    private Map<String, Object> source = new HashMap<>();

    /**
     * The list type is always FEED; the URL is stored as given, including null.
     */
    @JsonCreator
    public DomainNameFeedEOData(@JsonProperty("name") String name,
                                @JsonProperty("id") String uuid,
                                @JsonProperty("feedURL") String feedURL) {
        super(name, uuid, DNSListType.FEED.getValue());
        // The map keys listURL and updateFreq are the names written out, so renaming them changes
        // the stored data.
        source.put("listURL", feedURL);
        // Update frequency is always 0 at construction.
        source.put("updateFreq", 0);
    }

    public Map<String, Object> getSource() {
        return source;
    }

    public void setSource(Map<String, Object> source) {
        this.source = source;
    }

}
