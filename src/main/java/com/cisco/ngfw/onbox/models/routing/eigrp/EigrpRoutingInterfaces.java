/*
 * Base model for EIGRP interface settings: a validated list of interfaces plus a passive flag that
 * is kept out of JSON. Clients send only the list, and the flag keeps its server-side value.
 */
package com.cisco.ngfw.onbox.models.routing.eigrp;

import com.cisco.ngfw.onbox.annotations.ApiViewerModel;
import com.cisco.ngfw.onbox.annotations.NotHAInterface;
import com.cisco.ngfw.onbox.annotations.NotMemberInterface;
import com.cisco.ngfw.onbox.annotations.RoutingInterface;
import com.cisco.ngfw.onbox.models.AddressableNetworkInterface;
import com.cisco.ngfw.onbox.models.NestedEntity;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;

import java.util.ArrayList;
import java.util.List;

@ApiViewerModel
public abstract class EigrpRoutingInterfaces extends NestedEntity {

    /**
     * The list is checked by three custom constraints that share one message key, so a failure
     * does not by itself show which check rejected it.
     */
    @JsonPropertyDescription("A list of interfaces that represents the Configuration to suppress the routing updates.")
    @RoutingInterface(message = "VAL.invalidEigrpInterface")
    @NotHAInterface(message = "VAL.invalidEigrpInterface")
    @NotMemberInterface(message = "VAL.invalidEigrpInterface")
    private List<AddressableNetworkInterface> members = new ArrayList<>();

    /**
     * Starts true and, being ignored by Jackson, changes only through setPassive.
     */
    @JsonIgnore
    private Boolean passive = true;

    public List<AddressableNetworkInterface> getMembers() {
        return members;
    }

    public void setMembers(List<AddressableNetworkInterface> members) {
        this.members = members;
    }

    public Boolean isPassive() {
        return passive;
    }

    public void setPassive(Boolean passive) {
        this.passive = passive;
    }
}
