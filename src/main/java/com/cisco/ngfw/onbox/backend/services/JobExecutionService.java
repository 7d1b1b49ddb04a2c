/*
 * Declares the contract for managing job execution records, generic over the execution type T and
 * the history type S that it is bound to through JobExecution<S>. It offers listing, lookup by
 * uuid, create, update and delete, and delete returns the removed record.
 * DefaultJobExecutionService implements it by routing each call through a delegate to a
 * repository. Every parameter is @NotNull, and the lookup uuid is also @NotBlank, while delete's
 * uuid is only @NotNull.
 */
package com.cisco.ngfw.onbox.backend.services;

import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.JobExecution;
import com.cisco.ngfw.onbox.models.JobHistoryEntity;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;

public interface JobExecutionService {

    <T extends JobExecution<S>, S extends JobHistoryEntity> EntityList<T> getAll(
        @NotNull final Class<T> entityClass,
        @NotNull final ServiceParam serviceParam) throws NGFWApplicationException;

    <T extends JobExecution<S>, S extends JobHistoryEntity> T getObjectByUuid(
        @NotNull final Class<T> entityClass,
        @NotBlank final String uuid,
        @NotNull final ServiceParam serviceParam) throws NGFWApplicationException;

    <T extends JobExecution<S>, S extends JobHistoryEntity> T create(
        @NotNull final Class<T> entityClass,
        @NotNull final T entity,
        @NotNull final ServiceParam serviceParam) throws NGFWApplicationException;

    /**
     * Deletes a job execution
     * @param entityClass The job execution class
     * @return the deleted job execution
     */
    <T extends JobExecution<S>, S extends JobHistoryEntity> T delete(
        final @NotNull Class<T> entityClass,
        final @NotNull String uuid,
        final @NotNull ServiceParam serviceParam) throws NGFWApplicationException;

    <T extends JobExecution<S>, S extends JobHistoryEntity> T update(
        @NotNull final Class<T> entityClass,
        @NotNull final T jobExecution,
        @NotNull final ServiceParam serviceParam) throws NGFWApplicationException;
}
