/*
 * Distribute-list variant for routes received, adding an optional interface that narrows the
 * inherited access list to updates arriving on that one interface.
 */
package com.cisco.ngfw.onbox.models.routing.distributelist;

import com.cisco.ngfw.onbox.annotations.NotHAInterface;
import com.cisco.ngfw.onbox.annotations.NotMemberInterface;
import com.cisco.ngfw.onbox.annotations.RoutingInterface;
import com.cisco.ngfw.onbox.models.AddressableNetworkInterface;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;

public class IncomingRouteFilter extends DistributeList {

    /**
     * Null leaves the filter on all interfaces. A non-null value must satisfy all three interface
     * validators, and each reports the same OSPF interface message key when it fails.
     */
    @JsonPropertyDescription("Optional, specifies an interface to limit the filter to updates received on that interface")
    @RoutingInterface(message = "VAL.invalidOspfInterface")
    @NotHAInterface(message = "VAL.invalidOspfInterface")
    @NotMemberInterface(message = "VAL.invalidOspfInterface")
    private AddressableNetworkInterface inInterface;

    public AddressableNetworkInterface getInInterface() {
        return inInterface;
    }

    public void setInInterface(AddressableNetworkInterface inInterface) {
        this.inInterface = inInterface;
    }
}
