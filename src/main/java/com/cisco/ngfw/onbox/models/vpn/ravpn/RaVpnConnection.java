/*
 * Groups one gateway configuration, one connection profile, one group policy and a sorted set of
 * client package files into a single composite value. Three of the fields are package-private, so
 * classes in this package can assign them directly, bypassing the setters.
 */
package com.cisco.ngfw.onbox.models.vpn.ravpn;

import com.cisco.ngfw.onbox.annotations.ApiViewerIgnore;
import com.cisco.ngfw.onbox.models.CompositeEntity;
import com.cisco.ngfw.onbox.models.vpn.AnyConnectPackageFile;

import java.util.SortedSet;
import java.util.TreeSet;

import javax.validation.Valid;

@ApiViewerIgnore
public class RaVpnConnection  extends CompositeEntity {

    @Valid
    private VpnGatewaySettings vpnGatewaySettings;

    @Valid
    RaVpnConnectionProfile connectionProfile;

    /**
     * Starts as an empty set rather than null, but setAnyconnectPackageFiles can still replace it
     * with null.
     */
    SortedSet<AnyConnectPackageFile> anyconnectPackageFiles = new TreeSet<>();

    @Valid
    RaVpnGroupPolicy groupPolicy;

    /**
     * @return the groupPolicy
     */
    public RaVpnGroupPolicy getGroupPolicy() {
        return groupPolicy;
    }

    /**
     * @param groupPolicy the groupPolicy to set
     */
    public void setGroupPolicy(RaVpnGroupPolicy groupPolicy) {
        this.groupPolicy = groupPolicy;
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

    public RaVpnConnectionProfile getConnectionProfile() {
        return connectionProfile;
    }

    public void setConnectionProfile(RaVpnConnectionProfile connectionProfile) {
        this.connectionProfile = connectionProfile;
    }

    /**
     * @return the anyConnectPackageFiles
     */
    public SortedSet<AnyConnectPackageFile> getAnyconnectPackageFiles() {
        return anyconnectPackageFiles;
    }

    /**
     * @param anyConnectPackageFiles the anyConnectPackageFiles to set
     */
    public void setAnyconnectPackageFiles(SortedSet<AnyConnectPackageFile> anyConnectPackageFiles) {
        this.anyconnectPackageFiles = anyConnectPackageFiles;
    }
}
