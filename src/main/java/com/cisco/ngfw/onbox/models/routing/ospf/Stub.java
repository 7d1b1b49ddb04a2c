/*
 * AreaType variant for a stub area with one optional flag, noSummary, which has no default and
 * stays null until it is set.
 */
package com.cisco.ngfw.onbox.models.routing.ospf;

import com.fasterxml.jackson.annotation.JsonPropertyDescription;

public class Stub extends AreaType {
  @JsonPropertyDescription("If true, prevents sending a summary link advertisement (LSA Type 3) into the stub area")
  private Boolean noSummary;

  public Boolean getNoSummary() {
    return noSummary;
  }

  public void setNoSummary(Boolean noSummary) {
    this.noSummary = noSummary;
  }
}
