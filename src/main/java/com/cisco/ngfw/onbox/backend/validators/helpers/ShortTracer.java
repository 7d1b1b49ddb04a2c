package com.cisco.ngfw.onbox.backend.validators.helpers;

import java.util.Optional;

/**
 * A Tracer that yields its value as a Short; orElse substitutes the default only when the value is
 * null.
 */
public class ShortTracer extends Tracer<Short> {

  public ShortTracer(Tracer<Short> clone) {
    super(clone);
  }

  @Override
  public Short value() {
    return getShort(this);
  }

  /**
   * Returns value or the provided default value if uninitialized
   * 
   * @param defaultValue
   *          if uninitialized
   * @return the value of this object if initialized, else defaultValue
   */
  public Short orElse(Short defaultValue) {
    return Optional.ofNullable(value()).orElse(defaultValue);
  }

}
