/*
 * Nested SPF throttle timers in milliseconds: an initial delay, a minimum hold time and a maximum
 * wait time. Field initializers give defaults of 5000, 10000 and 10000, and each value is
 * range-checked on its own to 1 through 600000.
 */
package com.cisco.ngfw.onbox.models.routing.ospf;

import com.cisco.ngfw.onbox.models.NestedEntity;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;

import javax.validation.constraints.NotNull;

import org.hibernate.validator.constraints.Range;

public class SpfThrottleTimer extends NestedEntity {
  /**
   * Unlike the initial delay in LsaThrottleTimer, 0 is rejected here because the minimum is 1.
   */
  @NotNull
  @Range(min = 1, max = 600000)
  @JsonPropertyDescription("Delay between receiving a change to SPF calculation in milliseconds. Ranges from 1 to 600000, default is 5000")
  private Integer initialDelay = 5000;

  /**
   * The hold and wait values are not compared, so a hold time of 20000 with a wait time of 10000
   * still validates.
   */
  @NotNull
  @Range(min = 1, max = 600000)
  @JsonPropertyDescription("Delay between first and second SPF calculation in milliseconds. Ranges from 1 to 600000, default is 10000")
  private Integer minimumHoldTime = 10000;

  @NotNull
  @Range(min = 1, max = 600000)
  @JsonPropertyDescription("Maximum wait time in milliseconds for SPF calculations. Ranges from 1 to 600000, default is 10000")
  private Integer maximumWaitTime = 10000;

  public Integer getInitialDelay() {
    return initialDelay;
  }

  public void setInitialDelay(Integer initialDelay) {
    this.initialDelay = initialDelay;
  }

  public Integer getMinimumHoldTime() {
    return minimumHoldTime;
  }

  public void setMinimumHoldTime(Integer minimumHoldTime) {
    this.minimumHoldTime = minimumHoldTime;
  }

  public Integer getMaximumWaitTime() {
    return maximumWaitTime;
  }

  public void setMaximumWaitTime(Integer maximumWaitTime) {
    this.maximumWaitTime = maximumWaitTime;
  }
}
