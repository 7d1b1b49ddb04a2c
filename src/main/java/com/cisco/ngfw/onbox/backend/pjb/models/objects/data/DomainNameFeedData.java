/*
 * Builds a domain-name feed object from a JSON name, id and feed URL. It marks the object for
 * update, sets the list type to feed, and keeps the URL with a disabled refresh frequency in a
 * source map.
 */
package com.cisco.ngfw.onbox.backend.pjb.models.objects.data;

import com.cisco.ngfw.onbox.models.securityintelligence.DNSListType;
import com.cisco.ngfw.onbox.models.securityintelligence.FeedUpdateFrequency;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class DomainNameFeedData extends ObjectData {
    private Map<String, Object> source;
    private int listType;
    private int needUpdate;

    @JsonCreator
    public DomainNameFeedData(@JsonProperty("name") String name, @JsonProperty("id") String uuid,
            @JsonProperty("feedURL") String feedURL) {
        needUpdate = 1;
        setName(name);
        setUuid(uuid);
        listType = DNSListType.FEED.getValue();
        source = new HashMap<String, Object>();
        // Each object gets its own source map keyed by listURL and updateFreq; a null feedURL is
        // stored as a null value, which HashMap accepts.
        source.put("listURL", feedURL);
        source.put("updateFreq", FeedUpdateFrequency.DISABLED.getValue());
    }
}
