/*
 * EIGRP filter for routes sent out. Beyond the inherited access list it can be scoped three
 * independent ways: by the protocol whose routes are filtered, by that protocol's process
 * identifier, and by the outgoing interface. Each of these fields is optional, and nothing shown
 * ties the process identifier to a particular protocol value.
 */
package com.cisco.ngfw.onbox.models.routing.eigrp;

import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;
import com.cisco.ngfw.onbox.annotations.NotHAInterface;
import com.cisco.ngfw.onbox.annotations.NotMemberInterface;
import com.cisco.ngfw.onbox.annotations.RoutingInterface;
import com.cisco.ngfw.onbox.models.AddressableNetworkInterface;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;

import javax.validation.constraints.Pattern;

public class EigrpOutgoingRouteFilter extends EigrpDistributeList {

    /**
     * Null leaves the filter unrestricted by protocol. BGP and OSPF are the values whose process
     * identifier the processId field describes.
     */
    @JsonPropertyDescription("An object of type EIGRP filter protocol that represents the configuration routing protocol to filter peers.")
    private EigrpFilterProtocol protocol;

    /**
     * Uses the same pattern as OutgoingRouteFilter. It accepts a plain integer from 1 to
     * 4294967295, such as "100", or a dotted pair with the left part from 1 to 65535 and the right
     * part from 0 to 65535, such as "1.0". Leading zeros and "0" alone are rejected, and null is
     * accepted.
     */
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    @Pattern(regexp = "^(([1-9]\\d{0,8}|[1-3]\\d{1,9}|4([0-1]\\d{8}|2([0-8]\\d{7}|9([0-3]\\d{6}|4([0-8]\\d{5}|9([0-5]\\d{4}|6([0-6]\\d{3}|7([0-1]\\d{2}|2([0-8]\\d{1}|9[0-5]{1})))))))))$)|(^(?:(?:(6553[0-5]|655[0-2]\\d|65[0-4]\\d{2}|6[0-4]\\d{3}|[1-5]\\d{4}|[1-9]\\d{1,3}|[1-9]))\\.(?:(6553[0-5]|655[0-2]\\d|65[0-4]\\d{2}|6[0-4]\\d{3}|[1-5]\\d{4}|[1-9]\\d{1,3}|\\d)))$)",
            message = "VAL.invalidSmartCliStringValuePatternAnnotation|${validatedValue}|")
    @JsonPropertyDescription("Identifier of the process if the protocol is BGP, OSPF")
    private String processId;

    /**
     * Null applies the filter on all interfaces. Otherwise it must pass the same three interface
     * validators as the incoming filter's interface, with the EIGRP message key.
     */
    @JsonPropertyDescription("An interface object type that specifies the configuration to limit the filter the updates received on the interface.")
    @RoutingInterface(message = "VAL.invalidEigrpInterface")
    @NotHAInterface(message = "VAL.invalidEigrpInterface")
    @NotMemberInterface(message = "VAL.invalidEigrpInterface")
    private AddressableNetworkInterface outInterface;

    public AddressableNetworkInterface getOutInterface() {
        return outInterface;
    }

    public void setOutInterface(AddressableNetworkInterface outInterface) {
        this.outInterface = outInterface;
    }

    public EigrpFilterProtocol getProtocol() {
        return protocol;
    }

    public void setProtocol(EigrpFilterProtocol protocol) {
        this.protocol = protocol;
    }

    public String getProcessId() {
        return processId;
    }

    public void setProcessId(String processId) {
        this.processId = processId;
    }



}
