/*
 * Nested graceful-restart settings that pair the NSF mechanism with a strict LSA checking flag.
 * The mechanism defaults to BOTH and must be non-null, and the flag defaults to false. The flag
 * only matters for some mechanisms, but this class does not link the two fields, so any
 * combination of values validates.
 */
package com.cisco.ngfw.onbox.models.routing.ospf;

import com.cisco.ngfw.onbox.models.NestedEntity;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;

import javax.validation.constraints.NotNull;

public class NsfGracefulRestart extends NestedEntity {
  @NotNull
  @JsonPropertyDescription("NSF Capability Mechanism to use, default is BOTH.<br>"
          + "If CISCO, device will be configured with Link Local Signalling(lls) block capability<br>"
          + "If IETF, device will be configured with opaque Link State Advertisement(LSA) capability<br>"
          + "If Both, device will be configured as both LLS and opaque LSA capable<br>"
          + "If None, device will be configured as NOT capable of LLS or opaque LSA")
  private NsfMechanism nsfMechanism = NsfMechanism.BOTH;

  @JsonPropertyDescription("If true, enables the strict LSA checking feature that allows a helper router to terminate " +
          "the graceful restart process if it detects a changed LSA that would cause flooding during the graceful " +
          "restart process. Strict LSA checking is disabled by default. This setting takes effect only when the Nsf " +
          "Mechanism is configured as IETF or BOTH")
  private Boolean ietfStrictLsaChecking = Boolean.FALSE;

  public NsfMechanism getNsfMechanism() {
    return nsfMechanism;
  }

  public void setNsfMechanism(NsfMechanism nsfMechanism) {
    this.nsfMechanism = nsfMechanism;
  }

  public Boolean getIetfStrictLsaChecking() {
    return ietfStrictLsaChecking;
  }

  public void setIetfStrictLsaChecking(Boolean ietfStrictLsaChecking) {
    this.ietfStrictLsaChecking = ietfStrictLsaChecking;
  }
}
