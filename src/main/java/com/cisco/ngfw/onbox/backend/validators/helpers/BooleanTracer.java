package com.cisco.ngfw.onbox.backend.validators.helpers;

import java.util.Optional;

/**
 * A Tracer that yields its value as a Boolean. orElse takes a primitive, so the default it
 * supplies is never null.
 */
public class BooleanTracer extends Tracer<Boolean> {

  public BooleanTracer(Tracer<Boolean> clone) {
    super(clone);
  }

  @Override
  public Boolean value() {
    return getBoolean(this);
  }

  /**
   * Returns value or the provided default value if uninitialized
   * 
   * @param defaultValue
   *          if uninitialized
   * @return the value of this object if initialized, else defaultValue
   */
  public Boolean orElse(boolean defaultValue) {
    return Optional.ofNullable(value()).orElse(defaultValue);
  }
}
