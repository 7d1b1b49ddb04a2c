/*
 * Holds one EIGRP neighbor entry as a nested JSON model: the neighbor's IPv4 address and the
 * interface used to reach it, both required. Field constraints are enforced only when a Bean
 * Validation run checks the object, and the property descriptions document the fields for JSON.
 */
package com.cisco.ngfw.onbox.models.routing.eigrp;

import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;
import com.cisco.ngfw.onbox.annotations.NotHAInterface;
import com.cisco.ngfw.onbox.annotations.NotMemberInterface;
import com.cisco.ngfw.onbox.annotations.RoutingInterface;
import com.cisco.ngfw.onbox.models.AddressableNetworkInterface;
import com.cisco.ngfw.onbox.models.NestedEntity;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

public class EigrpNeighbor extends NestedEntity {

    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    @Pattern(regexp = "(?:(?:\\d|[1-9]\\d|1\\d\\d|2[0-4]\\d|25[0-5])\\.){3}(?:\\d|[1-9]\\d|1\\d\\d|2[0-4]\\d|25[0-5])",
            message = "VAL.invalidSmartCliStringValuePatternAnnotation|${validatedValue}|")
    @NotNull (message = "VAL.nullValue")
    @JsonPropertyDescription("A String to represent the IPv4 address of the EIGRP neighbor.")
    private String ipAddress;

    /**
     * The neighbor must be reached through a routing interface that is neither an HA interface nor
     * a member interface.
     */
    @NotNull (message = "VAL.nullValue")
    @RoutingInterface(message = "VAL.invalidEigrpInterface")
    @NotHAInterface(message = "VAL.invalidEigrpInterface")
    @NotMemberInterface(message = "VAL.invalidEigrpInterface")
    @JsonPropertyDescription("An interface type that represents the configuration to communicate with the neighbor.")
    private AddressableNetworkInterface neighborInterface;

    public String getIpAddress() {
        return ipAddress;
    }

    /**
     * Plain assignment; an invalid or null address is accepted here and rejected only later by
     * validation.
     */
    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public AddressableNetworkInterface getNeighborInterface() {
        return neighborInterface;
    }

    public void setNeighborInterface(AddressableNetworkInterface neighborInterface) {
        this.neighborInterface = neighborInterface;
    }
}
