/*
 * Holds one intrusion rule's UUID and state as read from a package.
 */
package com.cisco.ngfw.onbox.sru.parser.models;

import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionRuleState;

import javax.validation.constraints.Pattern;

public class PackageIntrusionRuleConfig {

    /**
     * Bean validation rejects any UUID containing a semicolon, such as "a;b", or containing HTML.
     */
    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    @NgfwSafeHtml(message = "VAL.shouldNotContainHTML", whitelistType = NgfwSafeHtml.WhiteListType.NONE)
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
