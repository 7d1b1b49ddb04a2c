/*
 * Exposes job history lookups, listing, counting, updates and deletes as a Spring component by
 * passing each call, with its class and repository parameter as given, to the injected
 * ManagementEntityRepository. It keeps no state besides that one reference, so results, ordering
 * and failures are whatever the underlying repository produces.
 */
package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.models.JobHistoryEntity;

import java.util.Collection;

import javax.validation.constraints.NotNull;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Thin JobHistoryEntity view over ManagementEntityRepository. Each method delegates directly.
 */
@Component
public class DefaultJobHistoryEntityRepository implements JobHistoryEntityRepository {

  /**
   * Set only by the constructor and read by every method.
   */
  private ManagementEntityRepository managementEntityRepository;

  @Autowired
  public DefaultJobHistoryEntityRepository(ManagementEntityRepository managementEntityRepository) {
    this.managementEntityRepository = managementEntityRepository;
  }

  @Override
  public <S extends JobHistoryEntity> S getObjectByUuid(
      @NotNull Class<S> entityClass,
      @NotNull String uuid,
      @NotNull RepositoryParam<?> repositoryParam) {
    return managementEntityRepository.getObjectByUuid(entityClass, uuid, repositoryParam);
  }

  @Override
  public <S extends JobHistoryEntity> EntityList<S> getAll(
      @NotNull Class<S> entityClass,
      @NotNull RepositoryParam<?> repositoryParam) {
    // Passing -1 for both skip and limit, with no sort, requests every entity in unspecified
    // order.
    return managementEntityRepository.getAll(
        entityClass, EntityRepository.NO_SORT, -1L, -1L, repositoryParam);
  }

  /**
   * Paged variant: sortBy, skip and limit go through as given, so passing -1 for both here reaches
   * the same call as the unpaged getAll.
   */
  @Override
  public <T extends JobHistoryEntity> EntityList<T> getAll(
      Class<T> entityClass,
      Collection<String> sortBy,
      Long skip,
      Long limit,
      RepositoryParam<?> serviceParam) {
    return managementEntityRepository.getAll(entityClass, sortBy, skip, limit, serviceParam);
  }

  /**
   * Callers should keep the returned object, which comes from the repository and may not be the
   * same instance as existingObject.
   */
  @Override
  public <S extends JobHistoryEntity> S update(
      Class<S> entityClass, S existingObject, RepositoryParam<?> repositoryParam) {
    return managementEntityRepository.update(
        entityClass, existingObject, repositoryParam);
  }


  /**
   * Whatever the repository does for an unknown uuid reaches the caller unchanged.
   */
  @Override
  public <S extends JobHistoryEntity> void delete(
      @NotNull Class<S> entityClass, @NotNull String uuid, @NotNull RepositoryParam<?> repositoryParam) {
    managementEntityRepository.delete(entityClass, uuid, repositoryParam);
  }

  @Override
  public <S extends JobHistoryEntity> Long getCount(Class<S> entityClass, RepositoryParam<?> repositoryParam) {
    // Counts use the caller's repositoryParam, like the other methods.
    return managementEntityRepository.getCount(entityClass, repositoryParam);
  }
}
