/*
 * Restores and clears one entity class through ManagementEntityRepository. importEntity creates a
 * single entity that was already deserialized, and deleteAllHandledEntities fetches every stored
 * instance of the class and deletes each one by UUID. Both pass RepositoryParam.internal() to the
 * repository.
 */
package com.cisco.ngfw.onbox.backend;

import com.cisco.ngfw.onbox.backend.repositories.ManagementEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.models.IdEntity;
import com.cisco.ngfw.onbox.models.ManagementEntity;

import java.util.Collection;

/**
 * Default implementation of {@link EntityPreserveBehavior} which saves and restores entities using {@link ManagementEntityRepository}.
 *
 */
public class DefaultEntityPreserveBehavior<T extends ManagementEntity> implements EntityPreserveBehavior<T> {

    private final Class<T> entityClass;
    private final ManagementEntityRepository managementEntityRepository;

    public DefaultEntityPreserveBehavior(Class<T> entityClass,
                                         ManagementEntityRepository managementEntityRepository) {
        this.entityClass = entityClass;
        this.managementEntityRepository = managementEntityRepository;
    }

    @Override
    public void importEntity(T entity) {
        RepositoryParam<?> param = RepositoryParam.internal();
        managementEntityRepository.create(entityClass, entity, param);
    }

    @Override
    public void deleteAllHandledEntities() {
        RepositoryParam<?> param = RepositoryParam.internal();
        Collection<? extends ManagementEntity> entities = managementEntityRepository.getAllObjects(entityClass,
                                                                                                  param);
        // The registry calls this before creating imported entities. Because of that order, it
        // removes only instances that existed before the import, never the newly created ones.
        entities.stream()
                .map(IdEntity::getUuid)
                .forEach(uuid -> managementEntityRepository.delete(entityClass, uuid, param));
    }

}
