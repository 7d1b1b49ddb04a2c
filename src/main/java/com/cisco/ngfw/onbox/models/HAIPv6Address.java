package com.cisco.ngfw.onbox.models;

import com.cisco.ngfw.onbox.annotations.IP;
import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;

import javax.validation.constraints.Pattern;

/**
 * The Class HAIPv6Address. An IPv6 address with a standby address.
 */
public class HAIPv6Address extends IPv6Address {

    /**
     * The standby address must pass IP validation and may not contain a semicolon or HTML.
     */
    @IP()
    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    private String standbyIpAddress;

    public String getStandbyIpAddress() {
        return this.standbyIpAddress;
    }

    /**
     * @param standbyIpAddress
     *            the standbyIpAddress to set
     */
    public void setStandbyIpAddress(String standbyIpAddress) {
        // Null is accepted; the address then has no standby counterpart.
        this.standbyIpAddress = standbyIpAddress;
    }

}
