/*
 * Holds one DHCP relay agent entry: the interface it runs on plus three independent flags,
 * enableIpv4Relay, enableIpv6Relay and setRoute, each false until set. The getters and setters
 * pass values through with no checks, so every constraint comes from the annotations that are read
 * when the object is validated.
 */
package com.cisco.ngfw.onbox.models;

import com.cisco.ngfw.onbox.annotations.AllowedTypes;
import com.cisco.ngfw.onbox.annotations.NotECMPZoneInterface;
import com.cisco.ngfw.onbox.annotations.NotHAInterface;
import com.cisco.ngfw.onbox.annotations.NotMemberInterface;
import com.fasterxml.jackson.annotation.JsonProperty;

import javax.validation.constraints.NotNull;

public class DHCPRelayAgent extends NestedEntity {

    @JsonProperty("interface")
    @AllowedTypes(types = {PhysicalInterface.class, SubInterface.class, VlanInterface.class,
            EtherChannelInterface.class}, message = "VAL.agentAllowedInterfaceTypes", enforceValidation = 
            true)
    @NotHAInterface
    @NotECMPZoneInterface
    @NotNull
    @NotMemberInterface(dependingObjectName = "DHCP Relay server")
    private InterfaceBase intf;
    private boolean enableIpv4Relay;
    private boolean enableIpv6Relay;
    private boolean setRoute;

    public DHCPRelayAgent() {
    }

    public InterfaceBase getIntf() {
        return intf;
    }

    public void setIntf(InterfaceBase iface) {
        this.intf = iface;
    }

    public boolean isEnableIpv4Relay() {
        return enableIpv4Relay;
    }

    public void setEnableIpv4Relay(boolean enableIpv4Relay) {
        this.enableIpv4Relay = enableIpv4Relay;
    }

    public boolean isEnableIpv6Relay() {
        return enableIpv6Relay;
    }

    public void setEnableIpv6Relay(boolean enableIpv6Relay) {
        this.enableIpv6Relay = enableIpv6Relay;
    }

    public boolean isSetRoute() {
        return setRoute;
    }

    public void setSetRoute(boolean setRoute) {
        this.setRoute = setRoute;
    }
}
