/*
 * Carries out each operation by asking the factory for the repository of the entity class and
 * delegating to it. The class holds no state beyond the factory and takes no locks, and none of
 * its methods is marked @Transactional. Create and delete are marked @AutoValidating.
 */
package com.cisco.ngfw.onbox.backend.services;

import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.repositories.OperationalEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.factories.OperationalEntityFactory;
import com.cisco.ngfw.onbox.backend.validators.annotations.AutoValidating;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.OperationalEntity;

import java.util.Collection;

import javax.validation.constraints.NotNull;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Service layer implementation for OperationalEntityService.
 *
 */
@Service
public class OperationalEntityServiceImpl implements OperationalEntityService{

    /**
     * The default lock timeout in milliseconds.
     */
    private static final long DEFAULT_LOCK_TIMEOUT = 10000;

    /**
     * Supplies the repository for each operational entity class; every method resolves one per
     * call.
     */
    @Autowired
    private OperationalEntityFactory operationalEntityFactory;

    @Override
    public <T extends OperationalEntity> EntityList<T> getAll(Class<T> entityClass,
                                                              Collection<String> sortBy,
                                                              Long skip, Long limit, ServiceParam param) {
        OperationalEntityRepository<T> repository = operationalEntityFactory.getRepository(entityClass);
        // Sort, skip and limit are passed through unchanged, so their meaning is set by the
        // repository.
        EntityList<T> entities = repository.getAll(entityClass, sortBy, skip, limit, param);
        return entities;
    }

    @Override
    public <T extends OperationalEntity> EntityList<T> getAll(Class<T> entityClass,
                                                              ServiceParam serviceParam) {
        OperationalEntityRepository<T> repository = operationalEntityFactory.getRepository(entityClass);
        // Calls the repository overload without sort or paging arguments.
        EntityList<T> entities = repository.getAll(entityClass, serviceParam);
        return entities;
    }

    @Override
    public <T extends OperationalEntity> T getEntity(
                                         Class<?> entityClass, String uuid,ServiceParam param) {
        // Because entityClass is Class<?>, the repository's type parameter comes from the caller's
        // T, and the class is used only to pick the repository.
        OperationalEntityRepository<T> repository = operationalEntityFactory.getRepository(entityClass);
        // The repository lookup gets only the UUID and the parameters, not the class.
        T entity = repository.getEntity(uuid, param);
        return entity;
    }

    @Override
    @AutoValidating
    public <T extends OperationalEntity> T create(@NotNull Class<T> entityClass, @NotNull T newObject,
                                                  @NotNull ServiceParam param)
            throws NGFWApplicationException {

    	T entity = null;
        OperationalEntityRepository<T> repository = operationalEntityFactory.getRepository(entityClass);
        // Validation from @AutoValidating is declared on this method; the repository call only
        // stores the entity and returns what createEntity gives back.
        entity = repository.createEntity(entityClass, newObject, param);
        return entity;
    }

    @Override
    @AutoValidating
    public <T extends OperationalEntity> void delete(Class<T> entityClass, String uuidToDelete, ServiceParam param)
            throws NGFWApplicationException {

        OperationalEntityRepository<T> repository = operationalEntityFactory.getRepository(entityClass);
        // Deletion is a single repository call, with no lookup of the entity beforehand.
        repository.delete(entityClass, uuidToDelete, param);
    }
}
