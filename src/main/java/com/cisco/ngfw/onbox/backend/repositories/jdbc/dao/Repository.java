/*
 * Contract for uuid-keyed entity stores with paged, sorted listing; the -1 sentinels and the null
 * NO_SORT let callers ask for the default skip, limit and order.
 */
package com.cisco.ngfw.onbox.backend.repositories.jdbc.dao;

import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.models.IdEntity;

import java.util.Collection;

import javax.validation.constraints.NotNull;

public interface Repository<E extends IdEntity> {

    char SORT_INVERSION_SYMBOL = '-';

    /**
     * NO_SKIP and LIMIT_BY_DEFAULT share the value -1, so callers pass the named constant and the
     * helpers in AbstractRepository translate it.
     */
    long NO_SKIP = -1;
    long LIMIT_BY_DEFAULT = -1;
    Collection<String> NO_SORT = null;

    E get(@NotNull String uuid, @NotNull RepositoryParam<?> repositoryParam);

    E create(@NotNull E entity);

    EntityList<E> getAll(Collection<String> sortBy, long skip, long limit, @NotNull RepositoryParam<?> repositoryParam);
}
