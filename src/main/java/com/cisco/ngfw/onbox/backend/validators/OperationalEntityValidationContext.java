/*
 * Validation context for operational entities that never consults any store: getAll always returns
 * an empty list and every single or by-name lookup returns null, so validators using it can check
 * only the entity itself.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.models.IdEntity;

import java.util.Collection;
import java.util.Collections;

import javax.validation.constraints.NotNull;

public class OperationalEntityValidationContext extends BaseValidationContext {

  @SuppressWarnings("unchecked")
  @Override
  <T extends IdEntity> Collection<T> getAll(Class<T> entityClass, ContextParam param) {
    // operational entities are validated without looking up other entities
    return Collections.emptyList();
  }

  @Override
  public <T extends IdEntity> T getObjectByUuid(Class<T> entityClass, String uuid, ContextParam param) {
    return null;
  }

  @Override
  public <T extends IdEntity> T getObjectByName(Class<T> entityClass, String name, ContextParam param) {
    return null;
  }

  @Override
  public <T extends IdEntity> Collection<T> getObjectsByName(Class<T> entityClass, String name,
      @NotNull ContextParam param) {
    // Unlike getAll, this answers null instead of an empty collection.
    return null;
  }
}
