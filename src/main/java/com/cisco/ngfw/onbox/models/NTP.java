/*
 * Model of the NTP settings: server strings, an enabled flag that starts true and an optional
 * description. The list is passed by reference both ways, so editing the returned list edits the
 * entity itself.
 */
package com.cisco.ngfw.onbox.models;

import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;

import java.util.ArrayList;
import java.util.List;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

/**
 * The NTP servers the device takes its time from; each server is checked by the NTP validator.
 */
public class NTP extends ManagementEntity implements SaveAndApply {

    /**
     * Only a null list fails here; an empty list passes.
     */
    @NotNull
    private List<String> ntpServers = new ArrayList<>();

    private boolean enabled = true;

    /**
     * The whole value must match, so any semicolon fails, as does a line break, since '.' does not
     * match line terminators; a null description passes.
     */
    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    private String description;

    public List<String> getNtpServers() {
        return ntpServers;
    }

    public void setNtpServers(List<String> ntpServers) {
        this.ntpServers = ntpServers;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
