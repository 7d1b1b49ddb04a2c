package com.cisco.ngfw.onbox.backend.validators.helpers;

import java.util.Optional;

/**
 * A Tracer that yields its value as a String; orElse substitutes the default only when the value
 * is null.
 */
public class StringTracer extends Tracer<String> {

  public StringTracer(Tracer<String> clone) {
    super(clone);
  }

  @Override
  public String value() {
    return getString(this);
  }

  /**
   * Returns value or the provided default value if uninitialized
   * 
   * @param defaultValue
   *          if uninitialized
   * @return the value of this object if initialized, else defaultValue
   */
  public String orElse(String defaultValue) {
    return Optional.ofNullable(value()).orElse(defaultValue);
  }

}
