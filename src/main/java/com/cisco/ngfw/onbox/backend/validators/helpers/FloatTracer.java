package com.cisco.ngfw.onbox.backend.validators.helpers;

import java.util.Optional;

/**
 * A Tracer that yields its value as a Float; orElse substitutes the default only when the value is
 * null.
 */
public class FloatTracer extends Tracer<Float> {

  public FloatTracer(Tracer<Float> clone) {
    super(clone);
  }

  @Override
  public Float value() {
    return getFloat(this);
  }

  /**
   * Returns value or the provided default value if uninitialized
   * 
   * @param defaultValue
   *          if uninitialized
   * @return the value of this object if initialized, else defaultValue
   */
  public Float orElse(Float defaultValue) {
    return Optional.ofNullable(value()).orElse(defaultValue);
  }

}
