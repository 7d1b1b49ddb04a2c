/*
 * Model of the device hostname as one validated string in the configuration.
 */
package com.cisco.ngfw.onbox.models.devicesetting;

import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;
import com.cisco.ngfw.onbox.models.ConfigEntity;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

/**
 * The hostname of the device; a single entry exists, created at bootstrap and then only edited.
 */
public class DeviceHostname extends ConfigEntity {

    /**
     * Three checks apply together: null fails NotNull, 'fw;1' fails the pattern, and a value with
     * a line break fails it as well.
     */
    @NotNull
    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    private String hostname;

    public String getHostname() {
        return hostname;
    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }
}
