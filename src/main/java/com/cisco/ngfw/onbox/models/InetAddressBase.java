/*
 * Abstract nested entity that stores an IP address as a plain string and implements
 * InetAddressType; IPv6Address extends it without adding members.
 */
package com.cisco.ngfw.onbox.models;

import com.cisco.ngfw.onbox.annotations.ApiViewerModel;
import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;

import javax.validation.constraints.Pattern;

import org.neo4j.ogm.annotation.NodeEntity;

/**
 * Represent an addressable IP which can be either an ipv6 or ipv4 address
 * 
 */
@ApiViewerModel(formatType = ApiViewerModel.FormatType.EMPTY)
@NodeEntity
public abstract class InetAddressBase extends NestedEntity implements InetAddressType {

    /**
     * The address is never parsed here, so any text without a semicolon, line break or HTML passes
     * these checks.
     */
    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message="VAL.shouldNotContainHTML")
    private String ipAddress;

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }
}
