/*
 * Nested filter that pairs an IPv4 prefix list with the direction it applies in, for type 3 LSAs
 * between areas. The prefix list has no default and must be set before validation passes, while
 * the direction starts at IN.
 */
package com.cisco.ngfw.onbox.models.routing.ospf;

import com.cisco.ngfw.onbox.models.NestedEntity;
import com.cisco.ngfw.onbox.models.ipprefix.IPV4PrefixList;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;

import javax.validation.constraints.NotNull;

public class PrefixFilter extends NestedEntity {
  @NotNull
  @JsonPropertyDescription("The IPv4PrefixList object to use for filtering prefixes advertised in type 3 LSAs between OSPF areas")
  private IPV4PrefixList prefixList;

  /**
   * The IN default lets a filter validate once only the prefix list has been set.
   */
  @NotNull
  @JsonPropertyDescription("The direction in which the given prefix list must be applied. IN indicates that the list " +
          "is applied to prefixes advertised to the specified area from other areas, OUT indicates the " +
          "prefixes advertised out of the specified area to other areas. Default is IN.")
  private FilterDirection filterDirection = FilterDirection.IN;

  public IPV4PrefixList getPrefixList() {
    return prefixList;
  }

  public void setPrefixList(IPV4PrefixList prefixList) {
    this.prefixList = prefixList;
  }

  public FilterDirection getFilterDirection() {
    return filterDirection;
  }

  public void setFilterDirection(FilterDirection filterDirection) {
    this.filterDirection = filterDirection;
  }
}
