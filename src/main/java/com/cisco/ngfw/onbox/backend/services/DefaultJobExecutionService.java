/*
 * Exposes create, read, update and delete for job execution records of any JobExecution subtype,
 * each paired with its job history type. Every method gets a delegate for the requested class from
 * the delegate factory and passes it a callback that does the repository work, so the delegate
 * controls what surrounds that call. Each ServiceParam is cast to RepositoryParam before it
 * reaches a repository, so callers must pass an object that implements both. Write operations turn
 * repository job exceptions into ApplicationException messages, and deletion also closes out an
 * unfinished job history linked to the removed execution.
 */
package com.cisco.ngfw.onbox.backend.services;

import com.cisco.ngfw.onbox.backend.audit.annotations.Audited;
import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.repositories.EntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.JobExecutionRepository;
import com.cisco.ngfw.onbox.backend.repositories.JobHistoryEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.services.factories.EntityServiceDelegateFactory;
import com.cisco.ngfw.onbox.backend.validators.annotations.AutoValidating;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.JobExceptions;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.JobExecution;
import com.cisco.ngfw.onbox.models.JobHistoryEntity;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DefaultJobExecutionService implements JobExecutionService {

    private static final Logger LOGGER = LoggerFactory.getLogger(DefaultJobExecutionService.class);

    private JobExecutionRepository jobExecutionRepository;
    private EntityServiceDelegateFactory entityServiceDelegateFactory;
    private JobHistoryEntityRepository jobHistoryEntityRepository;

    /**
     * Spring injects all three collaborators. Within this class the history repository is used
     * only by delete, to settle the linked history record.
     */
    @Autowired
    public DefaultJobExecutionService(
        final JobExecutionRepository jobExecutionRepository,
        final EntityServiceDelegateFactory entityServiceDelegateFactory,
        final JobHistoryEntityRepository jobHistoryEntityRepository) {
        this.jobExecutionRepository = jobExecutionRepository;
        this.entityServiceDelegateFactory = entityServiceDelegateFactory;
        this.jobHistoryEntityRepository = jobHistoryEntityRepository;
    }

    @Override
    public <T extends JobExecution<S>, S extends JobHistoryEntity> EntityList<T> getAll(
        @NotNull final Class<T> entityClass,
        @NotNull final ServiceParam param) throws NGFWApplicationException {

        // The delegate receives NO_SORT and -1 for both skip and limit. The repository callback
        // gets only the class and the param, so no sort or paging arguments reach the repository
        // here.
        return (EntityList) this.entityServiceDelegateFactory.getDelegate(entityClass).getAll(
            entityClass,
            EntityRepository.NO_SORT,
            -1L,
            -1L,
            param,
            () -> this.jobExecutionRepository.getAll(entityClass, (RepositoryParam) param));
    }

    @Override
    public <T extends JobExecution<S>, S extends JobHistoryEntity> T getObjectByUuid(
        @NotNull final Class<T> entityClass,
        @NotBlank final String uuid,
        @NotNull final ServiceParam param) throws NGFWApplicationException {
        // Unlike the write methods, this callback does no exception translation.
        return this.entityServiceDelegateFactory.getDelegate(entityClass).getObjectByUuid(
            entityClass,
            uuid,
            param,
            () -> this.jobExecutionRepository.getObjectByUuid(entityClass, uuid, (RepositoryParam) param));
    }

    /**
     * The write methods here carry the validation and audit annotations, and the read methods
     * carry neither.
     */
    @Override
    @AutoValidating
    @Audited
    public <T extends JobExecution<S>, S extends JobHistoryEntity> T create(
        @NotNull final Class<T> entityClass,
        @NotNull final T jobExecution,
        @NotNull final ServiceParam param) throws NGFWApplicationException {
        return this.entityServiceDelegateFactory.getDelegate(entityClass).create(
            entityClass,
            jobExecution,
            param,
            () -> {
                // A JobCreateException becomes an ApplicationException that carries its message. A
                // JobAlreadyExistsException becomes a fixed duplicate message. Both keep the
                // original exception as the cause.
                try {
                    return this.jobExecutionRepository.create(entityClass, jobExecution, (RepositoryParam) param);
                } catch (final JobExceptions.JobCreateException e) {
                    throw new ApplicationException(
                        String.format("Failed to create job execution : %s", e.getMessage()), e);
                } catch (final JobExceptions.JobAlreadyExistsException e) {
                    throw new ApplicationException("A job of that type already exists", e);
                }
            });
    }

    @Override
    @AutoValidating
    @Audited
    public <T extends JobExecution<S>, S extends JobHistoryEntity> T delete(
        @NotNull final Class<T> entityClass,
        @NotNull final String uuid,
        @NotNull final ServiceParam param) throws NGFWApplicationException {

        return this.entityServiceDelegateFactory.getDelegate(entityClass).delete(
            entityClass,
            uuid,
            param,
            () -> {
                try {
                    // The execution is removed first, and the returned object supplies the history
                    // uuid used below. The history is therefore touched only after the delete
                    // succeeds.
                    final T deletedJobExecution = this.jobExecutionRepository.delete(
                        entityClass,
                        uuid,
                        (RepositoryParam) param);
                    // A null or blank history uuid means no history is linked, so the deleted
                    // execution is returned without any history lookup.
                    if (StringUtils.isNotBlank(deletedJobExecution.getJobHistoryUuid())) {
                        final JobHistoryEntity jobHistory = this.jobHistoryEntityRepository.getObjectByUuid(
                            JobHistoryEntity.class,
                            deletedJobExecution.getJobHistoryUuid(),
                            (RepositoryParam) param);

                        // A history already in FAILED or SUCCESS is left as it is. Any other
                        // status is rewritten to FAILED so the record no longer looks unfinished.
                        // A null lookup result is skipped.
                        if (jobHistory != null && (jobHistory.getStatus() != JobHistoryEntity.JobHistoryStatus.FAILED
                            && jobHistory.getStatus() != JobHistoryEntity.JobHistoryStatus.SUCCESS)) {
                            //This is the use case where the job was cancelled or modified
                            //and rescheduled by the user.
                            jobHistory.setStatus(JobHistoryEntity.JobHistoryStatus.FAILED);
                            jobHistory.setStatusMessage("Cancelled or rescheduled by User");
                            this.jobHistoryEntityRepository.update(
                                JobHistoryEntity.class,
                                jobHistory,
                                (RepositoryParam) param);
                        }
                    }
                    return deletedJobExecution;
                } catch (final JobExceptions.JobInProgressException e) {
                    // Both exceptions are mapped to ApplicationException. The not-found message
                    // uses the class's simple name and the uuid. For example, class FooJob with
                    // uuid abc gives "A job of type FooJob with uuid abc was not found."
                    throw new ApplicationException("Cannot delete a job that's in progress", e);
                } catch (final JobExceptions.JobNotFoundException e) {
                    throw new ApplicationException(
                        String.format("A job of type %s with uuid %s was not found.", entityClass.getSimpleName(), uuid),
                        e);
                }
            });
    }

    @Override
    @AutoValidating
    @Audited
    public <T extends JobExecution<S>, S extends JobHistoryEntity> T update(
        @NotNull final Class<T> entityClass,
        @NotNull final T jobExecution,
        @NotNull final ServiceParam param) throws NGFWApplicationException {
        return this.entityServiceDelegateFactory.getDelegate(entityClass).update(
            entityClass,
            jobExecution,
            param,
            () -> {
                try {
                    // The stored record is read first so that its
                    // deleteJobExecutionAfterScheduleComplete flag can be copied onto the incoming
                    // object. When a stored record exists, the caller's value for that flag is
                    // overwritten.
                    final T jobExecutionInDb = this.jobExecutionRepository.getObjectByUuid(entityClass,
                        jobExecution.getUuid(),
                        (RepositoryParam) param);
                    // If the lookup returns null, the caller's flag is kept and the update call
                    // still runs.
                    if (jobExecutionInDb != null) {
                        jobExecution.setDeleteJobExecutionAfterScheduleComplete(
                            jobExecutionInDb.isDeleteJobExecutionAfterScheduleComplete());
                    }
                    return this.jobExecutionRepository.update(entityClass, jobExecution, (RepositoryParam) param);
                } catch (final JobExceptions.JobNotFoundException e) {
                    // A JobNotFoundException from either the lookup or the update is reported with
                    // the class name and uuid. A JobUpdateException is reported the same way, and
                    // both keep the cause.
                    throw new ApplicationException(String.format("Could not find a %s job with %s uuid to update.",
                            entityClass.getSimpleName(), jobExecution.getUuid()), e);
                } catch (final JobExceptions.JobUpdateException e) {
                    throw new ApplicationException(String.format("Failed to update %s job with %s uuid.",
                            entityClass.getSimpleName(), jobExecution.getUuid()), e);
                }
            });
    }
}
