/*
 * Model of one DNS server as a validated IP address string, built either empty or directly from an
 * address.
 */
package com.cisco.ngfw.onbox.models.devicesettings;

import com.cisco.ngfw.onbox.annotations.IP;
import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;
import com.cisco.ngfw.onbox.models.NestedEntity;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

/**
 * One DNS server of a DNS server group, given by its IP address.
 */
public class DNSServer extends NestedEntity {

    /**
     * Four constraints apply together: null fails NotNull, a semicolon or a line break fails the
     * pattern, and the IP and NgfwSafeHtml checks add their own rules.
     */
    @NotNull
    @IP
    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    private String ipAddress;

    public DNSServer() {
    }

    public DNSServer(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }
}
