/*
 * Shared fields for feeds: an update schedule that defaults to DISABLED, a last-update string that
 * clients can read but not set, and validation attached to the inherited name.
 */
package com.cisco.ngfw.onbox.models.securityintelligence;

import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.fasterxml.jackson.annotation.JsonProperty;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

/**
 * Base model class for Security Intelligence Feed objects.
 */
public abstract class FeedObjectBase extends ConfigEntity {

    private FeedUpdateFrequency updateFrequency = FeedUpdateFrequency.DISABLED;

    /**
     * Semicolons and line breaks are rejected even though clients cannot supply this value, so
     * server code that sets it must respect these rules.
     */
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    // read only: not accepted from API input
    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    private String lastUpdate;

    public FeedUpdateFrequency getUpdateFrequency() {
        return updateFrequency;
    }

    public void setUpdateFrequency(FeedUpdateFrequency updateFrequency) {
        this.updateFrequency = updateFrequency;
    }

    /**
     * Accepts a single allowed character, or a string that starts with a letter, digit or
     * underscore and does not end in a space.
     */
    @NotNull
    @Pattern(
            regexp = "(^[a-zA-Z0-9_]$)|(^[a-zA-Z0-9_][ a-zA-Z0-9_\\.+-]*[a-zA-Z0-9_\\.+-]$)",
            message = "VAL.invalidObjectNameSpaceAllowed|${validatedValue}|")
    @Override
    public String getName() {
        return name;
    }

    public String getLastUpdate() {
        return lastUpdate;
    }

    public void setLastUpdate(String lastUpdate) {
        this.lastUpdate = lastUpdate;
    }
}
