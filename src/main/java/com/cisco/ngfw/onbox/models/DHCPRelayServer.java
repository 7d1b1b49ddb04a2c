/*
 * Pairs a DHCP server, given as a network object, with the interface used to reach it. Both must
 * be non-null at validation, and the accessors only store and return them.
 */
package com.cisco.ngfw.onbox.models;

import com.cisco.ngfw.onbox.annotations.NotECMPZoneInterface;
import com.cisco.ngfw.onbox.annotations.NotHAInterface;
import com.cisco.ngfw.onbox.annotations.NotMemberInterface;
import com.cisco.ngfw.onbox.annotations.SupportedNetworkObject;
import com.fasterxml.jackson.annotation.JsonProperty;

import javax.validation.constraints.NotNull;

public class DHCPRelayServer extends NestedEntity {

    @NotNull
    private NetworkObject server;

    /**
     * Serialized under the JSON key interface, because that word cannot name a Java field.
     */
    @JsonProperty("interface")
    @NotHAInterface
    @NotECMPZoneInterface
    @NotNull
    @NotMemberInterface(dependingObjectName = "DHCP Relay server")
    private InterfaceBase intf;

    public DHCPRelayServer() {
    }

    /**
     * Placed on the getter, so validation checks the returned server, and HOST is the only type
     * listed.
     */
    @SupportedNetworkObject(allowedTypes = {NetworkObjectType.HOST}, 
                            message = "VAL.networkObjectIsADhcpRelayServer")
    public NetworkObject getServer() {
        return server;
    }

    public void setServer(NetworkObject server) {
        this.server = server;
    }

    public InterfaceBase getIntf() {
        return intf;
    }

    public void setIntf(final InterfaceBase iface) {
        this.intf = iface;
    }

}
