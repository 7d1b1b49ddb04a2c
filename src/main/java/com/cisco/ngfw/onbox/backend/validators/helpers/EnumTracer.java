package com.cisco.ngfw.onbox.backend.validators.helpers;

import java.util.Optional;

/**
 * A Tracer that yields its value as an enum constant; orElse substitutes the default only when the
 * value is null.
 */
public class EnumTracer<E extends Enum<E>> extends Tracer<E> {

  public EnumTracer(Tracer<E> clone) {
    super(clone);
  }

  @Override
  public E value() {
    return getEnum(this);
  }

  /**
   * Returns value or the provided default value if uninitialized
   * 
   * @param defaultValue
   *          if uninitialized
   * @return the value of this object if initialized, else defaultValue
   */
  public E orElse(E defaultValue) {
    return Optional.ofNullable(value()).orElse(defaultValue);
  }

}
