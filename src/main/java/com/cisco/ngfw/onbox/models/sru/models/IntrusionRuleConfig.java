/*
 * Holds one requested change to an intrusion rule: the rule's uuid, read and written in JSON as
 * "id", the target state, and an optional GID:SID name.
 */
package com.cisco.ngfw.onbox.models.sru.models;

import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;
import com.fasterxml.jackson.annotation.JsonProperty;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

/**
 * To store a single configurable intrusion rule state
 */
public class IntrusionRuleConfig {

    public IntrusionRuleConfig() {
    }

    public IntrusionRuleConfig(@NotNull String uuid, @NotNull IntrusionRuleState state, @NotNull String name) {
        this.uuid = uuid;
        this.state = state;
        this.name = name;
    }

    /**
     * Rule name in GID:SID form; may be null.
     */
    private @Pattern(regexp = "[0-9]+:[0-9]+", message = "VAL.containsInvalidChar")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML") String name = null;

    private IntrusionRuleState state;

    private @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    @JsonProperty("id")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML") String uuid;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public IntrusionRuleState getState() {
        return state;
    }

    public void setState(IntrusionRuleState state) {
        this.state = state;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }
}
