/*
 * Models the remote-access VPN configuration: required gateway settings, a sorted set of client
 * package files, and group policies and a DAP object that JPA does not persist. Each getter
 * returns the live collection, and each setter stores the given set without copying it.
 */
package com.cisco.ngfw.onbox.models.vpn.ravpn;

import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;
import com.cisco.ngfw.onbox.annotations.RequiresLicense;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.vpn.AnyConnectPackageFile;

import java.util.SortedSet;
import java.util.TreeSet;

import javax.persistence.Transient;
import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

@RequiresLicense(hasRAVPNFeature = true, needsCryptoCompliance = true)
public class RaVpn extends ConfigEntity {

    @NotNull
    @Valid
    private VpnGatewaySettings vpnGatewaySettings;

    @Transient
    private SortedSet <RaVpnGroupPolicy> groupPolicies = new TreeSet<>();

    @Valid
    private SortedSet<AnyConnectPackageFile> anyconnectPackageFiles = new TreeSet<AnyConnectPackageFile>();

    @Transient
    private DAPXml dap;

    /**
     * @return the anyconnectPackageFiles
     */
    public SortedSet<AnyConnectPackageFile> getAnyconnectPackageFiles() {
        return anyconnectPackageFiles;
    }

    /**
     * @param anyconnectPackageFiles the anyconnectPackageFiles to set
     */
    public void setAnyconnectPackageFiles(SortedSet<AnyConnectPackageFile> anyconnectPackageFiles) {
        this.anyconnectPackageFiles = anyconnectPackageFiles;
    }

    /**
     * @return the groupPolicies
     */
    public SortedSet<RaVpnGroupPolicy> getGroupPolicies() {
        return groupPolicies;
    }

    /**
     * @param groupPolicies the groupPolicies to set
     */
    public void setGroupPolicies(SortedSet<RaVpnGroupPolicy> groupPolicies) {
        this.groupPolicies = groupPolicies;
    }

    /**
     * Returns the same constant for every instance, so the not-null, no-semicolon and no-HTML
     * checks always run against that one string and always pass.
     */
    @Override
    @NotNull
    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    public String getName() {
        return "NGFW-Remote-Access-VPN";
    }

    /**
     * @return the vpnGatewaySettings
     */
    public VpnGatewaySettings getVpnGatewaySettings() {
        return vpnGatewaySettings;
    }

    /**
     * @param vpnGatewaySettings the vpnGatewaySettings to set
     */
    public void setVpnGatewaySettings(VpnGatewaySettings vpnGatewaySettings) {
        this.vpnGatewaySettings = vpnGatewaySettings;
    }

    public DAPXml getDap() {
        return dap;
    }

    public void setDap(DAPXml dap) {
        this.dap = dap;
    }
}
