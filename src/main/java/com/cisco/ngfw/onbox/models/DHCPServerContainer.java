/*
 * Groups the DHCP server entries with the settings they share: an auto-configuration flag, a
 * default interface, and DNS and WINS server addresses. Its ActionInfo annotation lists create and
 * delete as blocked user actions. The Valid mark on the server list makes a validator descend into
 * each DHCPServer, so one bad entry fails the whole container.
 */
package com.cisco.ngfw.onbox.models;

import com.cisco.ngfw.onbox.annotations.ActionInfo;
import com.cisco.ngfw.onbox.annotations.IP;
import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;
import com.cisco.ngfw.onbox.annotations.NotHAInterface;
import com.cisco.ngfw.onbox.annotations.NotMemberInterface;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;

@ActionInfo(blockedUserActions = {ActionInfo.ModelAction.CREATE,
        ActionInfo.ModelAction.DELETE
})
public class DHCPServerContainer extends ConfigEntity {

    // Defaults to false; an explicit null fails the not-null constraint.
    @NotNull
    private Boolean autoConfig = false;

    // Appears in JSON under "interface"; unlike the per-server interface it has no not-null
    // constraint and starts null.
    @NotHAInterface
    @NotMemberInterface(dependingObjectName = "DHCP server")
    @JsonProperty("interface")
    private AddressableNetworkInterface defaultInterface = null;

    // All four name-server fields share one IP constraint: multicast and RD addresses are refused
    // while loopback is allowed, and none of them is marked not-null.
    @IP(allowMulticast = false, allowRD = false, allowLoopback = true)
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    private String primaryDNS;

    @IP(allowMulticast = false, allowRD = false, allowLoopback = true)
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    private String secondaryDNS;

    @IP(allowMulticast = false, allowRD = false, allowLoopback = true)
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    private String primaryWINS;

    @IP(allowMulticast = false, allowRD = false, allowLoopback = true)
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    private String secondaryWINS;

    // Starts as an empty list, so getServers returns null only if setServers was given null; the
    // list is returned and stored by reference, so a caller that edits it changes this container.
    @Valid
    private List<DHCPServer> servers = new ArrayList<>();

    public DHCPServerContainer() {
    }

    public List<DHCPServer> getServers() {
        return servers;
    }

    public void setServers(List<DHCPServer> servers) {
        this.servers = servers;
    }

    public Boolean getAutoConfig() {
        return autoConfig;
    }

    public void setAutoConfig(Boolean autoConfig) {
        this.autoConfig = autoConfig;
    }

    public AddressableNetworkInterface getDefaultInterface() {
        return defaultInterface;
    }

    public void setDefaultInterface(AddressableNetworkInterface defaultInterface) {
        this.defaultInterface = defaultInterface;
    }

    public String getPrimaryDNS() {
        return primaryDNS;
    }

    public void setPrimaryDNS(String primaryDNS) {
        this.primaryDNS = primaryDNS;
    }

    public String getSecondaryDNS() {
        return secondaryDNS;
    }

    public void setSecondaryDNS(String secondaryDNS) {
        this.secondaryDNS = secondaryDNS;
    }

    public String getPrimaryWINS() {
        return primaryWINS;
    }

    public void setPrimaryWINS(String primaryWINS) {
        this.primaryWINS = primaryWINS;
    }

    public String getSecondaryWINS() {
        return secondaryWINS;
    }

    public void setSecondaryWINS(String secondaryWINS) {
        this.secondaryWINS = secondaryWINS;
    }
}
