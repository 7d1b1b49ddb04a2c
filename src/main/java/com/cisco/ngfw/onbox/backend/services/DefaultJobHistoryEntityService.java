/*
 * Gives read and delete access to job history records through a delegate: each method fetches a
 * delegate for the entity class and hands it a callback that calls the job history repository. The
 * ServiceParam is cast to RepositoryParam inside every callback, so it must implement both types.
 * The two getAll overloads differ only in where sorting and paging come from. One takes them from
 * the caller, and the other fixes them to NO_SORT with -1 for skip and limit.
 */
package com.cisco.ngfw.onbox.backend.services;

import com.cisco.ngfw.onbox.backend.audit.annotations.Audited;
import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.repositories.EntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.JobHistoryEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.services.factories.EntityServiceDelegateFactory;
import com.cisco.ngfw.onbox.backend.validators.annotations.AutoValidating;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.JobHistoryEntity;

import java.util.Collection;

import javax.validation.constraints.NotNull;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DefaultJobHistoryEntityService implements JobHistoryEntityService {

    private JobHistoryEntityRepository jobHistoryEntityRepository;
    private EntityServiceDelegateFactory entityServiceDelegateFactory;

    @Autowired
    public DefaultJobHistoryEntityService(
        final JobHistoryEntityRepository jobHistoryEntityRepository,
        final EntityServiceDelegateFactory entityServiceDelegateFactory) {
        this.jobHistoryEntityRepository = jobHistoryEntityRepository;
        this.entityServiceDelegateFactory = entityServiceDelegateFactory;
    }

    @Override
    public <T extends JobHistoryEntity> T getObjectByUuid(
        @NotNull final Class<T> entityClass,
        @NotNull final String uuid,
        @NotNull final ServiceParam serviceParam) throws NGFWApplicationException {

        return this.entityServiceDelegateFactory.getDelegate(entityClass).getObjectByUuid(
            entityClass,
            uuid,
            serviceParam,
            () -> this.jobHistoryEntityRepository.getObjectByUuid(entityClass, uuid, (RepositoryParam) serviceParam));
    }

    @Override
    public <T extends JobHistoryEntity> EntityList<T> getAll(
        @NotNull final Class<T> entityClass,
        @NotNull final ServiceParam serviceParam)
        throws NGFWApplicationException {

        // The same NO_SORT and -1 values go to both the delegate and the repository. Calling the
        // overload below with those arguments therefore does the same thing.
        return (EntityList) this.entityServiceDelegateFactory.getDelegate(entityClass).getAll(
            entityClass,
            EntityRepository.NO_SORT,
            -1L,
            -1L,
            serviceParam,
            () -> this.jobHistoryEntityRepository.getAll(
                entityClass,
                EntityRepository.NO_SORT,
                -1L,
                -1L,
                (RepositoryParam) serviceParam));

    }

    @Override
    public <T extends JobHistoryEntity> EntityList<T> getAll(
        @NotNull final Class<T> entityClass,
        final Collection<String> sortBy,
        final Long skip, final Long limit,
        @NotNull final ServiceParam serviceParam) throws NGFWApplicationException {
        // sortBy, skip and limit pass unchanged to both the delegate and the repository. They
        // carry no @NotNull, so null values reach the repository as given.
        return this.entityServiceDelegateFactory.getDelegate(entityClass).getAll(
            entityClass,
            sortBy,
            skip,
            limit,
            serviceParam,
            () -> this.jobHistoryEntityRepository.getAll(
                entityClass,
                sortBy,
                skip,
                limit,
                (RepositoryParam) serviceParam));
    }

    /**
     * This is the only write method here and the only one annotated for validation and auditing.
     */
    @Override
    @AutoValidating
    @Audited
    public <T extends JobHistoryEntity> void delete(
        @NotNull final Class<T> entityClass,
        @NotNull final String uuid,
        @NotNull final ServiceParam serviceParam)
        throws NGFWApplicationException {
        this.entityServiceDelegateFactory.getDelegate(entityClass).delete(
            entityClass,
            uuid,
            serviceParam,
            () -> {
                // The callback must yield a value, so it returns null after the repository delete.
                // The delegate's result is discarded because this method returns void.
                this.jobHistoryEntityRepository.delete(entityClass, uuid, (RepositoryParam) serviceParam);
                return null;
            });
    }
}
