/*
 * Holds the fields of a network analysis policy record: base policy, name, description and mode.
 * Jackson builds it from JSON through the constructor that takes basePolicy and name.
 */
package com.cisco.ngfw.onbox.backend.models.deployment;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class NetworkAnalysisPolicySnort3EOData implements SqliteObjectData {

    private String basePolicy;
    private String desc;

    /**
     * Starts at 1 unless setMode is called, since the JSON creator does not take a mode; desc
     * stays null until it is set.
     */
    private Integer mode = 1;

    private String name;


    @JsonCreator
    public NetworkAnalysisPolicySnort3EOData(@JsonProperty("basePolicy") String basePolicy, @JsonProperty("name") String name) {
        this.basePolicy = basePolicy;
        this.name = name;
    }

    public String getBasePolicy() {
        return basePolicy;
    }

    public void setBasePolicy(String basePolicy) {
        this.basePolicy = basePolicy;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public Integer getMode() {
        return mode;
    }

    public void setMode(Integer mode) {
        this.mode = mode;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

}
