package com.cisco.ngfw.onbox.backend.models.deployment;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * EO data of a URL reputation: its index, the percentage range it covers and whether unknown
 * reputations are included.
 */
public class URLReputationEOData extends BaseObjectEOData implements SqliteObjectData {

    @JsonProperty("index")
    private Integer index;

    @JsonProperty("startPercentage")
    private Integer startPercentage;

    @JsonProperty("endPercentage")
    private Integer endPercentage;

    @JsonProperty("unknown")
    private Integer unknown;

    public URLReputationEOData(String name, String uuid, Integer index, Integer startPercentage,
                               Integer endPercentage, Integer unknown) {
        setName(name);
        setUuid(uuid);
        this.index = index;
        this.startPercentage = startPercentage;
        this.endPercentage = endPercentage;
        this.unknown = unknown;
    }
}
