/*
 * EIGRP filter for received routes. It adds an optional interface that limits the inherited access
 * list to updates arriving there.
 */
package com.cisco.ngfw.onbox.models.routing.eigrp;

import com.cisco.ngfw.onbox.annotations.NotHAInterface;
import com.cisco.ngfw.onbox.annotations.NotMemberInterface;
import com.cisco.ngfw.onbox.annotations.RoutingInterface;
import com.cisco.ngfw.onbox.models.AddressableNetworkInterface;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;

public class EigrpIncomingRouteFilter extends EigrpDistributeList {

    /**
     * Null applies the filter to every interface. A non-null value must pass all three interface
     * validators, which share the EIGRP interface message key.
     */
    @JsonPropertyDescription("An interface object that defines an interface on which to filter routing updates.")
    @RoutingInterface(message = "VAL.invalidEigrpInterface")
    @NotHAInterface(message = "VAL.invalidEigrpInterface")
    @NotMemberInterface(message = "VAL.invalidEigrpInterface")
    private AddressableNetworkInterface inInterface;

    public AddressableNetworkInterface getInInterface() {
        return inInterface;
    }

    public void setInInterface(AddressableNetworkInterface inInterface) {
        this.inInterface = inInterface;
    }
}
