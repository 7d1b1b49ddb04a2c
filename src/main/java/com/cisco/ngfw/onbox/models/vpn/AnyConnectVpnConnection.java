/*
 * Groups the three parts of an AnyConnect VPN connection, a connection profile, a group policy and
 * client packages, into one composite entity; all start as null and are set independently.
 */
package com.cisco.ngfw.onbox.models.vpn;

import com.cisco.ngfw.onbox.models.CompositeEntity;

public class AnyConnectVpnConnection extends CompositeEntity {

    private AnyConnectProfile connectionProfile = null;

    /**
     * Nothing here ties this policy to the one held by connectionProfile; setting one leaves the
     * other unchanged.
     */
    private AnyConnectGroupPolicy groupPolicy = null;

    private AnyConnectPackages clientPackages = null;

    public AnyConnectVpnConnection() {
        super();
    }

    public AnyConnectProfile getConnectionProfile() {
        return connectionProfile;
    }

    public void setConnectionProfile(AnyConnectProfile connectionProfile) {
        this.connectionProfile = connectionProfile;
    }

    public AnyConnectGroupPolicy getGroupPolicy() {
        return groupPolicy;
    }

    public void setGroupPolicy(AnyConnectGroupPolicy groupPolicy) {
        this.groupPolicy = groupPolicy;
    }

    public AnyConnectPackages getClientPackages() {
        return clientPackages;
    }

    public void setClientPackages(AnyConnectPackages clientPackages) {
        this.clientPackages = clientPackages;
    }
}
