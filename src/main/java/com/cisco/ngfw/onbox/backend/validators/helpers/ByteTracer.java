package com.cisco.ngfw.onbox.backend.validators.helpers;

import java.util.Optional;

/**
 * A Tracer that yields its value as a Byte; orElse substitutes the default only when the value is
 * null.
 */
public class ByteTracer extends Tracer<Byte> {

  public ByteTracer(Tracer<Byte> clone) {
    super(clone);
  }

  @Override
  public Byte value() {
    return getByte(this);
  }

  /**
   * Returns value or the provided default value if uninitialized
   * 
   * @param defaultValue
   *          if uninitialized
   * @return the value of this object if initialized, else defaultValue
   */
  public Byte orElse(Byte defaultValue) {
    return Optional.ofNullable(value()).orElse(defaultValue);
  }

}
