/*
 * Base class for operational-entity repositories: subclasses must supply lookup by uuid and
 * creation, while listing and deletion throw an ApplicationException with key VAL.invalidMethod
 * unless overridden. The short getAll forwards to the full one, so overriding only the full getAll
 * makes both work.
 */
package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.models.OperationalEntity;

import java.util.Collection;

import javax.validation.constraints.NotNull;

public abstract class OperationalEntityRepository<T extends OperationalEntity> {

    public EntityList<T> getAll(
            @NotNull final Class<T> entityType, final Collection<String> propertiesToSort,
            final Long offset, final Long limit, @NotNull final RepositoryParam operationArguments) {
        throw new ApplicationException("VAL.invalidMethod", new String[] { "Unsupported operation" });
    }

    public EntityList<T> getAll(@NotNull final Class<T> entityType, @NotNull final RepositoryParam<?> operationArguments) {
        // Forwards with no sort and -1 for both offset and limit; the overriding full getAll
        // decides what -1 means.
        return getAll(entityType, EntityRepository.NO_SORT, -1l, -1l, operationArguments);
    }

    public abstract T getEntity(final String uuid, final RepositoryParam<?> operationArguments);

    public abstract T createEntity(
            @NotNull final Class<T> type, @NotNull final T entityUnderCreate, @NotNull final RepositoryParam options);

    public void delete(@NotNull final Class<T> entityType, @NotNull final String uuidToDelete,
            @NotNull final RepositoryParam options) {
        throw new ApplicationException("VAL.invalidMethod", new String[] { "Unsupported operation" });
    }

}
