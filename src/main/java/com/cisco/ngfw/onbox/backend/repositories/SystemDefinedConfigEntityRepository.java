package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.models.ConfigEntity;

import javax.validation.constraints.NotNull;

/**
 * The repository for system-defined config entities.
 *
 */
public interface SystemDefinedConfigEntityRepository {
    <T extends ConfigEntity> T create(@NotNull Class<T> type, @NotNull T entity, @NotNull RepositoryParam options);

    <T extends ConfigEntity> Iterable<T> create(@NotNull Class<T> type, @NotNull Iterable<T> entity, @NotNull RepositoryParam options);

    <T extends ConfigEntity> void delete(@NotNull Class<T> type, @NotNull String entityId, @NotNull RepositoryParam options);

    <T extends ConfigEntity> T update(@NotNull Class<T> type, @NotNull T entity, @NotNull RepositoryParam options);

    <T extends ConfigEntity> EntityList<T> getAll(@NotNull Class<T> type, @NotNull RepositoryParam<?> options);

    <T extends ConfigEntity> T getObjectByName(@NotNull Class<T> type, @NotNull String name, @NotNull RepositoryParam options);

    <T extends ConfigEntity> T getObjectByUuid(@NotNull Class<T> type, @NotNull String uuid, @NotNull RepositoryParam options);

    <T extends ConfigEntity> T getObjectById(@NotNull Class<T> type, @NotNull Long id, @NotNull RepositoryParam<?> options);
}
