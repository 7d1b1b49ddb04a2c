/*
 * Model of an analytics center registration with a required name and host, both checked only as
 * text. It is marked SyncToPerl alongside being a management entity.
 */
package com.cisco.ngfw.onbox.models.facregistration;

import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;
import com.cisco.ngfw.onbox.models.ManagementEntity;
import com.cisco.ngfw.onbox.models.SyncToPerl;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

/**
 * A registration of the device with an analytics center, named and reached at host; the syncer
 * creates and deletes the registration on the box.
 */
public class FirepowerAnalyticsCenter extends ManagementEntity implements SyncToPerl {

    @NotNull
    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    private String name;

    /**
     * Null fails NotNull and a semicolon or a line break fails the pattern, but nothing here
     * checks that the host is an address or a resolvable name.
     */
    @NotNull
    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    private String host;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }
}
