/*
 * Models the process-wide settings of an OSPFv2 process: an optional router id, two optional
 * tri-state flags and four nested setting groups. Through @Valid, validating this object also
 * checks the constraints of each nested group that is present. administrativeDistance and timers
 * must be non-null, while defaultInformationOriginate and nsfGracefulRestart may be absent. The
 * accessors store and return references without checking them.
 */
package com.cisco.ngfw.onbox.models.routing.ospf;

import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;
import com.cisco.ngfw.onbox.models.NestedEntity;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

/**
 * The nested objects that must always exist start as defaults; the optional features stay null
 * until they are configured.
 */
public class ProcessConfiguration extends NestedEntity {
  @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
  @Pattern(regexp = "(?:(?:\\d|[1-9]\\d|1\\d\\d|2[0-4]\\d|25[0-5])\\.){3}(?:\\d|[1-9]\\d|1\\d\\d|2[0-4]\\d|25[0-5])", message = "VAL.invalidSmartCliStringValuePatternAnnotation|${validatedValue}|")
  @JsonPropertyDescription("An IPv4 address, used to identify a specific device within an OSPF database. If null, a " +
          "router id is automatically assigned by the system")
  private String routerId;

  /**
   * A null Boolean leaves the option unset, which is not the same as an explicit false.
   */
  @JsonPropertyDescription("If true, calculates summary route costs according to RFC 1583")
  private Boolean rfc1583Compatible;

  /**
   * This is also a Boolean, so null, true and false are three distinct states for this option.
   */
  @JsonPropertyDescription("If true, suppresses the sending of syslog messages when the router receives unsupported " +
          "LSA Type 6 MOSPF packets")
  private Boolean ignoreLsaMospf;

  /**
   * These nested settings are required, so the defaults keep a new process valid without input.
   */
  @Valid
  @NotNull
  @JsonPropertyDescription("Represents the configuration of administrative distances for OSPF routes")
  private AdministrativeDistance administrativeDistance = new AdministrativeDistance();

  @Valid
  @NotNull
  @JsonPropertyDescription("Represents the configuration of timer values for this process")
  private Timers timers = new Timers();

  @Valid
  @JsonPropertyDescription("Represents the configuration of default external routes into OSPF routing domain")
  private DefaultInformationOriginate defaultInformationOriginate;

  /**
   * This field follows the same optional pattern as defaultInformationOriginate: it is null until
   * configured and validated only when present.
   */
  @Valid
  @JsonPropertyDescription("Represents the configuration of Non-stop forward capability using either NSF Cisco " +
          "(RFC 4811 and RFC 4812) or NSF IETF (RFC 3623)")
  private NsfGracefulRestart nsfGracefulRestart;

  public String getRouterId() {
    return routerId;
  }

  public void setRouterId(String routerId) {
    this.routerId = routerId;
  }

  public Boolean getRfc1583Compatible() {
    return rfc1583Compatible;
  }

  public void setRfc1583Compatible(Boolean rfc1583Compatible) {
    this.rfc1583Compatible = rfc1583Compatible;
  }

  public Boolean getIgnoreLsaMospf() {
    return ignoreLsaMospf;
  }

  public void setIgnoreLsaMospf(Boolean ignoreLsaMospf) {
    this.ignoreLsaMospf = ignoreLsaMospf;
  }

  public AdministrativeDistance getAdministrativeDistance() {
    return administrativeDistance;
  }

  /**
   * The setter keeps the given reference itself, so later changes to the passed object show
   * through this configuration.
   */
  public void setAdministrativeDistance(AdministrativeDistance administrativeDistance) {
    this.administrativeDistance = administrativeDistance;
  }

  public Timers getTimers() {
    return timers;
  }

  public void setTimers(Timers timers) {
    this.timers = timers;
  }

  public DefaultInformationOriginate getDefaultInformationOriginate() {
    return defaultInformationOriginate;
  }

  public void setDefaultInformationOriginate(DefaultInformationOriginate defaultInformationOriginate) {
    this.defaultInformationOriginate = defaultInformationOriginate;
  }

  public NsfGracefulRestart getNsfGracefulRestart() {
    return nsfGracefulRestart;
  }

  public void setNsfGracefulRestart(NsfGracefulRestart nsfGracefulRestart) {
    this.nsfGracefulRestart = nsfGracefulRestart;
  }
}
