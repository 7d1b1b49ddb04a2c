/*
 * Single rule setting within a rule update: a rule id plus the IntrusionRuleState to apply to it.
 */
package com.cisco.ngfw.onbox.models.sru.models;

import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;
import com.fasterxml.jackson.annotation.JsonProperty;

import javax.validation.constraints.Pattern;

public class IntrusionRuleConfig {
    /**
     * Read and written in JSON under the key id, and rejected if it contains a semicolon or HTML.
     */
    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    @JsonProperty("id")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    private String uuid;
    private IntrusionRuleState state;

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
