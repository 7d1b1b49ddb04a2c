package com.cisco.ngfw.onbox.backend.validators.helpers;

import java.util.Optional;

/**
 * A Tracer that yields its value as a Double; orElse substitutes the default only when the value
 * is null.
 */
public class DoubleTracer extends Tracer<Double> {

  public DoubleTracer(Tracer<Double> clone) {
    super(clone);
  }

  @Override
  public Double value() {
    return getDouble(this);
  }

  /**
   * Returns value or the provided default value if uninitialized
   * 
   * @param defaultValue
   *          if uninitialized
   * @return the value of this object if initialized, else defaultValue
   */
  public Double orElse(Double defaultValue) {
    return Optional.ofNullable(value()).orElse(defaultValue);
  }

}
