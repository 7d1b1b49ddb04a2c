package com.cisco.ngfw.onbox.backend.validators.helpers;

import com.cisco.ngfw.onbox.models.ConfigEntity;

import java.util.Optional;

/**
 * A Tracer that yields a config entity through getValue; orElse substitutes the default only when
 * the value is null.
 */
public class EntityTracer<T extends ConfigEntity> extends Tracer<T> {

  public EntityTracer(Tracer<T> clone) {
    super(clone);
  }

  @Override
  public T value() {
    return getValue(this);
  }

  /**
   * Returns value or the provided default value if uninitialized
   * 
   * @param defaultValue
   *          if uninitialized
   * @return the value of this object if initialized, else defaultValue
   */
  public T orElse(T defaultValue) {
    return Optional.ofNullable(value()).orElse(defaultValue);
  }
}
