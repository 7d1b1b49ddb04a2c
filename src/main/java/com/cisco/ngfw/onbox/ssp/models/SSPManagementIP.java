/*
 * Groups three lists from an SSP management-IP JSON response: network elements, IPv6 management
 * addresses and DHCP control entries. Jackson ignores unknown keys, and each list stays null until
 * set.
 */
package com.cisco.ngfw.onbox.ssp.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SSPManagementIP extends SSPEntity{
    
    private List<NetworkElement> networkElement;
    private List<MgmtIPv6IfAddr> mgmtIPv6IfAddr;
    private List<CommDhcpCtl> commDhcpCtl;
    
    public List<MgmtIPv6IfAddr> getMgmtIPv6IfAddr() {
		return mgmtIPv6IfAddr;
	}

	public void setMgmtIPv6IfAddr(List<MgmtIPv6IfAddr> mgmtIPv6IfAddr) {
		this.mgmtIPv6IfAddr = mgmtIPv6IfAddr;
	}

    public List<NetworkElement> getNetworkElement() {
        return networkElement;
    }
    /**
     * Keeps a reference to the caller's list rather than a copy.
     */
    public void setNetworkElement(final List<NetworkElement> 
    networkElem) {
        networkElement = networkElem;
    }

    public List<CommDhcpCtl> getCommDhcpCtl() {
        return this.commDhcpCtl;
    }
    public void setCommDhcpCtls(final List<CommDhcpCtl> commDhcpCtl) {
        this.commDhcpCtl = commDhcpCtl;
    }

    
}
