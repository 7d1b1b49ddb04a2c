/*
 * Storage contract for job history records, with default methods that filter or sort in memory
 * after loading every record of a class through getAll.
 */
package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.models.JobHistoryEntity;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import javax.validation.constraints.NotNull;

public interface JobHistoryEntityRepository {

  <S extends JobHistoryEntity> S getObjectByUuid(
      @NotNull Class<S> entityClass, @NotNull String uuid, @NotNull RepositoryParam<?> repositoryParam);


  <S extends JobHistoryEntity> EntityList<S> getAll(@NotNull Class<S> entityClass, @NotNull RepositoryParam<?> repositoryParam);

  <T extends JobHistoryEntity> EntityList<T> getAll(Class<T> entityClass, Collection<String> sortBy,
                                                    Long skip, Long limit, RepositoryParam<?> serviceParam);

  /**
   * Loads all records, then keeps those whose status equals the given one; each stored record
   * needs a non-null status.
   */
  default <S extends JobHistoryEntity> List<S> findJobHistoryByStatus(Class<S> entityClass, JobHistoryEntity.JobHistoryStatus status, RepositoryParam<?> repositoryParam) {
    List<S> jobHistoryList = getAll(entityClass, repositoryParam).getEntities();
    return jobHistoryList.stream()
        .filter(jobHistory -> jobHistory.getStatus().equals(status))
        .collect(Collectors.toList());
  }

  <S extends JobHistoryEntity> S update(Class<S> entityClass, S existingObject, RepositoryParam<?> repositoryParam);

  /**
   * Matches the schedule UUID case-insensitively against jobId; a null jobId matches nothing, and
   * each record needs a non-null schedule UUID and status.
   */
  default <S extends JobHistoryEntity> List<S> findJobHistoryByJobIdAndStatus(@NotNull Class<S> entityClass, String jobId, JobHistoryEntity.JobHistoryStatus status, RepositoryParam<?> repositoryParam) {
    List<S> jobHistoryList = getAll(entityClass, repositoryParam).getEntities();
    return jobHistoryList.stream()
        .filter(jobHistory -> (jobHistory.getScheduleUuid().equalsIgnoreCase(jobId) && jobHistory.getStatus().equals(status)))
        .collect(Collectors.toList());
  }

  <S extends JobHistoryEntity> Long getCount(Class<S> entityClass, RepositoryParam<?> repositoryParam);

  <S extends JobHistoryEntity> void delete(
      @NotNull Class<S> entityClass, @NotNull String uuid, @NotNull RepositoryParam<?> repositoryParam);

  /**
   * Sorts by creation epoch, newest first, using internal repository access whoever the caller is;
   * returns null when no record exists.
   */
  default <S extends JobHistoryEntity> S findLatestJobHistory(Class<S> entityClass) {
    List<S> jobHistories = getAll(entityClass, RepositoryParam.internal()).getEntities().stream()
        .sorted(Comparator.comparingLong(JobHistoryEntity::getCreatedEpoch).reversed())
        .collect(Collectors.toList());
    // With equal epochs the stable sort keeps getAll's order, so the first of them wins.
    return jobHistories.isEmpty() ? null : jobHistories.get(0);
  }

}
