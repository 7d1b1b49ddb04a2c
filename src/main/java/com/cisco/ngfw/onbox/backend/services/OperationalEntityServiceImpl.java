/*
 * Spring service for OperationalEntity objects that hands each call to a per-class delegate,
 * together with a lambda holding the default repository action, as the management service does.
 * Each lambda asks OperationalEntityFactory for the repository of the entity class and casts it to
 * OperationalEntityRepository. It then calls getAll, getEntity, createEntity or delete on that
 * repository. No lock or transaction code appears in this class, and only create and delete carry
 * an annotation, which is the validation one.
 */
package com.cisco.ngfw.onbox.backend.services;

import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.repositories.EntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.OperationalEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.factories.OperationalEntityFactory;
import com.cisco.ngfw.onbox.backend.services.factories.EntityServiceDelegateFactory;
import com.cisco.ngfw.onbox.backend.validators.annotations.AutoValidating;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.OperationalEntity;

import java.util.Collection;

import javax.validation.constraints.NotNull;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class OperationalEntityServiceImpl implements OperationalEntityService {

    /**
     * Looked up inside each lambda, so the repository is resolved only when the delegate runs the
     * default action.
     */
    @Autowired
    private OperationalEntityFactory operationalEntityFactory;
    /**
     * Same delegate factory as the management service; every call in this class goes through the
     * delegate it returns.
     */
    @Autowired
    private EntityServiceDelegateFactory delegateFactory;

    @Override
    public <T extends OperationalEntity> EntityList<T> getAll(Class<T> entityClass,
                                                              Collection<String> sortBy,
                                                              Long skip,
                                                              Long limit,
                                                              ServiceParam param) throws NGFWApplicationException {

        // The delegate gets the caller's paging arguments, and the lambda passes the same values
        // to the repository.
        return delegateFactory.getDelegate(entityClass).getAll(entityClass,
                                                               sortBy,
                                                               skip,
                                                               limit,
                                                               param,
                                                               () -> {
                                                                   // The raw cast lets the factory's result be used as
                                                                   // a repository of T. It holds only if the factory
                                                                   // returns an OperationalEntityRepository for this
                                                                   // class; otherwise the cast fails inside the lambda.
                                                                   OperationalEntityRepository<T> repository =
                                                                           (OperationalEntityRepository) operationalEntityFactory.getRepository(entityClass);
                                                                   return repository.getAll(entityClass, sortBy, skip, limit, param);
                                                               });
    }

    @Override
    public <T extends OperationalEntity> EntityList<T> getAll(Class<T> entityClass,
                                                              final ServiceParam serviceParam) throws NGFWApplicationException {

        // The delegate is told NO_SORT and -1 for skip and limit. The default lambda does not use
        // these values; it calls the repository's two-argument getAll instead.
        return delegateFactory.getDelegate(entityClass).getAll(entityClass,
                                                               EntityRepository.NO_SORT,
                                                               -1L,
                                                               -1L,
                                                               serviceParam,
                                                               () -> {
                                                                   // Same raw cast as in the paged form, with the same
                                                                   // requirement on the factory.
                                                                   OperationalEntityRepository<T> repository =
                                                                           (OperationalEntityRepository) operationalEntityFactory.getRepository(entityClass);
                                                                   return repository.getAll(entityClass, serviceParam);
                                                               });
    }

    @Override
    public <T extends OperationalEntity> T getEntity(Class<T> entityClass,
                                                     final String uuid,
                                                     ServiceParam param) throws NGFWApplicationException {
        // Exposed as getEntity but routed through the delegate's getObjectByUuid, so delegates
        // treat it like any other uuid lookup.
        return delegateFactory.getDelegate(entityClass).getObjectByUuid(entityClass,
                                                                        uuid,
                                                                        param,
                                                                        () -> {
                                                                            OperationalEntityRepository<T> repository =
                                                                                    (OperationalEntityRepository) operationalEntityFactory.getRepository(entityClass);
                                                                            // The repository is already chosen by entityClass,
                                                                            // so only the uuid and param are passed to it.
                                                                            return repository.getEntity(uuid, param);
                                                                        });
    }

    /**
     * Only validation is declared. Neither this method nor the interface declares a transaction
     * for create.
     */
    @Override
    @AutoValidating
    public <T extends OperationalEntity> T create(@NotNull Class<T> entityClass,
                                                  @NotNull T newObject,
                                                  @NotNull ServiceParam param) throws NGFWApplicationException {

        return delegateFactory.getDelegate(entityClass).create(entityClass,
                                                               newObject,
                                                               param,
                                                               () -> {
                                                                   OperationalEntityRepository<T> repository =
                                                                           (OperationalEntityRepository) operationalEntityFactory.getRepository(entityClass);
                                                                   // Unlike getEntity, createEntity receives the class
                                                                   // as well as the new object and the param. Its
                                                                   // result is what the delegate receives from the
                                                                   // lambda.
                                                                   return repository.createEntity(entityClass, newObject, param);
                                                               });
    }

    /**
     * The interface declares no transaction for delete either; only validation is declared here.
     */
    @Override
    @AutoValidating
    public <T extends OperationalEntity> void delete(Class<T> entityClass,
                                                     final String uuidToDelete,
                                                     ServiceParam param) throws NGFWApplicationException {
        delegateFactory.getDelegate(entityClass).delete(entityClass,
                                                        uuidToDelete,
                                                        param,
                                                        () -> {
                                                            OperationalEntityRepository<T> repository =
                                                                    (OperationalEntityRepository) operationalEntityFactory.getRepository(entityClass);
                                                            repository.delete(entityClass, uuidToDelete, param);
                                                            // The callback must yield a value, so the void
                                                            // repository delete is followed by null.
                                                            return null;
                                                        });
    }
}
