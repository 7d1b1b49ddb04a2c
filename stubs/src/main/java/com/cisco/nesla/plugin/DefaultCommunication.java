// Stand-in (not the real library) for the smart-licensing agent library, which is not served publicly.
// It only keeps the members the project calls. Its licensing server always refuses: no registration,
// entitlement, key or reservation is ever granted.
package com.cisco.nesla.plugin;

import com.cisco.nesla.agent.TechSupportInfo;

public class DefaultCommunication implements ICommunication {

    private TechSupportInfo.TransportMode transportMode;
    private String url;

    @Override
    public void setTransportMode(TechSupportInfo.TransportMode transportMode) {
        this.transportMode = transportMode;
    }

    @Override
    public void setURL(String url) {
        this.url = url;
    }

    @Override
    public String toString() {
        return transportMode + " " + url;
    }
}
