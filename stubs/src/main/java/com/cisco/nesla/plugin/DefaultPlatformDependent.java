// Stand-in (not the real library) for the smart-licensing agent library, which is not served publicly.
// It only keeps the members the project calls. Its licensing server always refuses: no registration,
// entitlement, key or reservation is ever granted.
package com.cisco.nesla.plugin;

import com.cisco.nesla.agent.UDI;

public class DefaultPlatformDependent implements IPlatformDependent {

    private final UDI udi = new UDI();
    private String softwareID;
    private String trustedStorePath;

    @Override
    public UDI getUDI() {
        return udi;
    }

    @Override
    public String getSoftwareID() {
        return softwareID;
    }

    @Override
    public void setSoftwareID(String softwareID) {
        this.softwareID = softwareID;
    }

    @Override
    public void setTrustedStorePath(String trustedStorePath) {
        this.trustedStorePath = trustedStorePath;
    }

    @Override
    public String toString() {
        return udi + ",software:" + softwareID + ",store:" + trustedStorePath;
    }
}
