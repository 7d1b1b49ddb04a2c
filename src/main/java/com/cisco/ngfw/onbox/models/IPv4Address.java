/*
 * Adds a netmask string to the address fields of InetAddressBase.
 */
package com.cisco.ngfw.onbox.models;

import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;

import javax.validation.constraints.Pattern;

/**
 * Represent an ipv4 address with its netmask.
 */
public class IPv4Address extends InetAddressBase {

    /**
     * Kept as a string: only semicolons and HTML are rejected, and no form check is made here.
     */
    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    private String netmask;

    public String getNetmask() {
        return netmask;
    }

    public void setNetmask(String netmask) {
        this.netmask = netmask;
    }
}
