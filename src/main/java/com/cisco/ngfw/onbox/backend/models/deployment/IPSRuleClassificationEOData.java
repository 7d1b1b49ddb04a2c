package com.cisco.ngfw.onbox.backend.models.deployment;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * EO data of an intrusion rule classification: its name, id, description, priority, ordinal and
 * revision.
 */
public class IPSRuleClassificationEOData extends BaseObjectEOData implements SqliteObjectData {

    @JsonProperty("description")
    private String description;

    @JsonProperty("priority")
    private Integer priority;

    @JsonProperty("ordinal")
    private Integer ordinal;

    @JsonProperty("revision")
    private String revision;

    @JsonCreator
    public IPSRuleClassificationEOData(@JsonProperty("name") String name,
                                       @JsonProperty("id") String uuid,
                                       @JsonProperty("description") String description,
                                       @JsonProperty("priority") Integer priority,
                                       @JsonProperty("ordinal") Integer ordinal,
                                       @JsonProperty("revision") String revision) {
        setName(name);
        setUuid(uuid);
        this.description = description;
        this.priority = priority;
        this.ordinal = ordinal;
        this.revision = revision;
    }
}
