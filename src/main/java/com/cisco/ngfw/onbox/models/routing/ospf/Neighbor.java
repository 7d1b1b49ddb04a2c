/*
 * Holds one OSPFv2 neighbor entry as a nested entity: an IPv4 address string and the interface
 * used to reach it. The constraints live in Bean Validation annotations rather than in the
 * accessors, so a populated object is only known to be acceptable after a validator has run over
 * it.
 */
package com.cisco.ngfw.onbox.models.routing.ospf;

import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;
import com.cisco.ngfw.onbox.annotations.NotHAInterface;
import com.cisco.ngfw.onbox.annotations.NotMemberInterface;
import com.cisco.ngfw.onbox.annotations.RoutingInterface;
import com.cisco.ngfw.onbox.models.AddressableNetworkInterface;
import com.cisco.ngfw.onbox.models.NestedEntity;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

/**
 * Both fields are required; a neighbor is one IPv4 address reached through one interface.
 */
public class Neighbor extends NestedEntity {
  @NotNull(message = "VAL.nullValue")
  @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
  @Pattern(regexp = "(?:(?:\\d|[1-9]\\d|1\\d\\d|2[0-4]\\d|25[0-5])\\.){3}(?:\\d|[1-9]\\d|1\\d\\d|2[0-4]\\d|25[0-5])", message = "VAL.invalidSmartCliStringValuePatternAnnotation|${validatedValue}|")
  @JsonPropertyDescription("The IPv4 address of the OSPFv2 neighbor")
  private String ipAddress;

  /**
   * The interface must pass all three interface checks, and each failure reports the same message
   * key.
   */
  @NotNull(message = "VAL.nullValue")
  @RoutingInterface(message = "VAL.invalidOspfInterface")
  @NotHAInterface(message = "VAL.invalidOspfInterface")
  @NotMemberInterface(message = "VAL.invalidOspfInterface")
  @JsonPropertyDescription("The interface to use to communicate with the neighbor")
  private AddressableNetworkInterface neighborInterface;

  public String getIpAddress() {
    return ipAddress;
  }

  /**
   * Stores the value exactly as given; the null and pattern checks apply only when a validator
   * later inspects this object.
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
