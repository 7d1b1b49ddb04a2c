/*
 * Declares how job history records are read and deleted, with unpaged and paged listing plus a
 * default helper built on the unpaged list.
 */
package com.cisco.ngfw.onbox.backend.services;

import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.JobHistoryEntity;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import javax.validation.constraints.NotNull;

public interface JobHistoryEntityService {


    <T extends JobHistoryEntity> T getObjectByUuid(
        @NotNull final Class<T> entityClass,
        @NotNull final String uuid,
        @NotNull final ServiceParam serviceParam) throws NGFWApplicationException;


    <T extends JobHistoryEntity> EntityList<T> getAll(
        @NotNull final Class<T> entityClass,
        @NotNull final ServiceParam serviceParam)
        throws NGFWApplicationException;

    <T extends JobHistoryEntity> EntityList<T> getAll(
        @NotNull final Class<T> entityClass,
        final Collection<String> sortBy,
        final Long skip, final Long limit,
        @NotNull final ServiceParam serviceParam) throws NGFWApplicationException;

    <T extends JobHistoryEntity> void delete(
        final @NotNull Class<T> entityClass,
        final @NotNull String uuid,
        final @NotNull ServiceParam serviceParam) throws NGFWApplicationException;

    /**
     * Loads every history through the unpaged getAll for JobHistoryEntity and keeps only those
     * whose status is FAILED or SUCCESS, in a new list. For example, three histories with statuses
     * SUCCESS, FAILED and any third status yield a two-element list. Because equals is called on
     * the status, each record's status must be non-null.
     */
    default List<JobHistoryEntity> getAllFinishedJobHistories(ServiceParam serviceParam) throws NGFWApplicationException {
        return this.getAll(JobHistoryEntity.class, serviceParam).getEntities().stream()
                .filter(historyEntity -> (historyEntity.getStatus().equals(JobHistoryEntity.JobHistoryStatus.FAILED) ||
                        historyEntity.getStatus().equals(JobHistoryEntity.JobHistoryStatus.SUCCESS)))
                .collect(Collectors.toList());
    }

}
