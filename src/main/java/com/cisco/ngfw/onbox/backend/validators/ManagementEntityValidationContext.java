/*
 * Validation context for management entities that answers each lookup by delegating to the
 * ManagementEntityRepository given at construction. With a null repository every lookup returns
 * null instead of failing. The raw Class casts let a generic IdEntity class be passed to the
 * repository, and the results are cast back unchecked to the caller's type.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.backend.repositories.ManagementEntityRepository;
import com.cisco.ngfw.onbox.models.IdEntity;

import java.util.Collection;

import javax.validation.constraints.NotNull;

public class ManagementEntityValidationContext extends BaseValidationContext {

  private ManagementEntityRepository managementRepo;

  public ManagementEntityValidationContext(ManagementEntityRepository repo) {
    this.managementRepo = repo;
  }

  @Override
  public <T extends IdEntity> Collection<T> getAll(Class<T> entityClass, ContextParam param) {
    if (null != managementRepo) {
      // Passes null for the three arguments between the class and the param, then unwraps the
      // entity collection from the result.
      return managementRepo.getAll((Class) entityClass, null, null, null, param).getEntities();
    }
    return null;
  }

  @Override
  public <T extends IdEntity> T getObjectByUuid(Class<T> entityClass, String uuid, ContextParam param) {
    if (null != managementRepo) {
      return (T) managementRepo.getObjectByUuid((Class) entityClass, uuid, param);
    }
    return null;
  }

  @Override
  public <T extends IdEntity> T getObjectByName(Class<T> entityClass, String name, ContextParam param) {
    if (null != managementRepo) {
      return (T) managementRepo.getObjectByName((Class) entityClass, name, param);
    }
    return null;
  }

  @Override
  public <T extends IdEntity> Collection<T> getObjectsByName(Class<T> entityClass, String name,
      @NotNull ContextParam param) {
    if (null != managementRepo) {
      return (Collection<T>) managementRepo.getObjectsByName((Class) entityClass, name, param);
    }
    return null;
  }
}
