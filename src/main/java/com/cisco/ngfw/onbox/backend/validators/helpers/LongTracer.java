package com.cisco.ngfw.onbox.backend.validators.helpers;

import java.util.Optional;

/**
 * A Tracer that yields its value as a Long; orElse substitutes the default only when the value is
 * null.
 */
public class LongTracer extends Tracer<Long> {

  public LongTracer(Tracer<Long> clone) {
    super(clone);
  }

  @Override
  public Long value() {
    return getLong(this);
  }

  /**
   * Returns value or the provided default value if uninitialized
   * 
   * @param defaultValue
   *          if uninitialized
   * @return the value of this object if initialized, else defaultValue
   */
  public Long orElse(Long defaultValue) {
    return Optional.ofNullable(value()).orElse(defaultValue);
  }

}
