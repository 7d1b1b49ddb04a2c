/*
 * Nested timer settings for LSA generation, made of three millisecond delays that Bean Validation
 * range-checks one field at a time. Field initializers supply 0, 5000 and 5000, so a partly filled
 * object still validates.
 */
package com.cisco.ngfw.onbox.models.routing.ospf;

import com.cisco.ngfw.onbox.models.NestedEntity;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;

import javax.validation.constraints.NotNull;

import org.hibernate.validator.constraints.Range;

public class LsaThrottleTimer extends NestedEntity {
  /**
   * initialDelay is the only one of the three whose range starts at 0; the other two start at 1.
   */
  @NotNull
  @Range(min = 0, max = 600000)
  @JsonPropertyDescription("Delay to generate first occurrence of LSA in milliseconds. Ranges from 0 to 600000, default is 0")
  private Integer initialDelay = 0;

  /**
   * minimumDelay and maximumDelay are not compared with each other, so each only has to lie in 1
   * to 600000; for example 5000 and 5000 pass, as do 9000 and 1000.
   */
  @NotNull
  @Range(min = 1, max = 600000)
  @JsonPropertyDescription("Minimum delay between originating the same LSA in milliseconds. Ranges from 1 to 600000, default is 5000")
  private Integer minimumDelay = 5000;

  @NotNull
  @Range(min = 1, max = 600000)
  @JsonPropertyDescription("Maximum delay between originating the same LSA in milliseconds. Ranges from 1 to 600000, default is 5000")
  private Integer maximumDelay = 5000;


  public Integer getInitialDelay() {
    return initialDelay;
  }

  public void setInitialDelay(Integer initialDelay) {
    this.initialDelay = initialDelay;
  }

  public Integer getMinimumDelay() {
    return minimumDelay;
  }

  public void setMinimumDelay(Integer minimumDelay) {
    this.minimumDelay = minimumDelay;
  }

  public Integer getMaximumDelay() {
    return maximumDelay;
  }

  public void setMaximumDelay(Integer maximumDelay) {
    this.maximumDelay = maximumDelay;
  }
}
