package com.cisco.ngfw.onbox.backend.validators.helpers;

import java.util.Optional;

/**
 * A Tracer that yields its value as an Integer; orElse substitutes the default only when the value
 * is null.
 */
public class IntegerTracer extends Tracer<Integer> {

  public IntegerTracer(Tracer<Integer> clone) {
    super(clone);
  }

  @Override
  public Integer value() {
    return getInteger(this);
  }

  /**
   * Returns value or the provided default value if uninitialized
   * 
   * @param defaultValue
   *          if uninitialized
   * @return the value of this object if initialized, else defaultValue
   */
  public Integer orElse(Integer defaultValue) {
    return Optional.ofNullable(value()).orElse(defaultValue);
  }

}
