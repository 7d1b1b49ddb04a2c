package com.cisco.ngfw.onbox.models;

import com.cisco.ngfw.onbox.annotations.IP;
import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;

import javax.validation.constraints.Pattern;

/**
 * The Class HAIPv4Address. An IPv4 address with a standby address.
 */
public class HAIPv4Address extends IPv4Address {


    /**
     * The standby address is validated as an IP, and semicolons and HTML are rejected, just as for
     * the primary address.
     */
    @IP()
    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    private String standbyIpAddress;

    public String getStandbyIpAddress() {
        return this.standbyIpAddress;
    }

    /**
     * Sets the standby IP address.
     * @param standbyIpAddress
     *            the new standbyIpAddress
     */
    public void setStandbyIpAddress(String standbyIpAddress) {
        // Null is accepted and leaves the address without a standby.
        this.standbyIpAddress = standbyIpAddress;
    }
}
