/*
 * Jackson-bound DHCP control settings holding an admin state and the start and end of an address
 * range, all as strings. Unlike its neighbours, it does not extend SSPEntity.
 */
package com.cisco.ngfw.onbox.ssp.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown=true)
public class CommDhcpCtl {

    private String dhcpAdminState;
    private String dhcpdIpRangeEnd;
    private String dhcpdIpRangeStart;

    public CommDhcpCtl() {
    }

    public String getDhcpAdminState() {
        return dhcpAdminState;
    }

    public void setDhcpAdminState(String dhcpAdminState) {
        this.dhcpAdminState = dhcpAdminState;
    }

    public String getDhcpdIpRangeEnd() {
        return dhcpdIpRangeEnd;
    }

    /**
     * The JSON name comes from the method, dhcpdIpRangeEnd, not from the parameter spelled
     * dhcpIpRangeEnd. The range start setter follows the same rule.
     */
    public void setDhcpdIpRangeEnd(String dhcpIpRangeEnd) {
        this.dhcpdIpRangeEnd = dhcpIpRangeEnd;
    }

    public String getDhcpdIpRangeStart() {
        return dhcpdIpRangeStart;
    }

    public void setDhcpdIpRangeStart(String dhcpIpRangeStart) {
        this.dhcpdIpRangeStart = dhcpIpRangeStart;
    }
}
