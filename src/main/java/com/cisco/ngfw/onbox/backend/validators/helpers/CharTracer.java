package com.cisco.ngfw.onbox.backend.validators.helpers;

import java.util.Optional;

/**
 * A Tracer that yields its value as a Character; orElse substitutes the default only when the
 * value is null.
 */
public class CharTracer extends Tracer<Character> {

  public CharTracer(Tracer<Character> clone) {
    super(clone);
  }

  @Override
  public Character value() {
    return getCharacter(this);
  }

  /**
   * Returns value or the provided default value if uninitialized
   * 
   * @param defaultValue
   *          if uninitialized
   * @return the value of this object if initialized, else defaultValue
   */
  public Character orElse(Character defaultValue) {
    return Optional.ofNullable(value()).orElse(defaultValue);
  }

}
