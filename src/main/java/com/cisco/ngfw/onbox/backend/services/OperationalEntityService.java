package com.cisco.ngfw.onbox.backend.services;

import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.OperationalEntity;

import java.util.Collection;

import javax.validation.constraints.NotNull;

import org.springframework.transaction.annotation.Transactional;

/**
 * Service for operational entities. Unlike management entities, no lock annotations are declared
 * here.
 */
public interface OperationalEntityService {

    /**
     * This method is used for getting a list of operational entities for specified entity class.
     * @param entityClass
     * @param <T> operational entity
     * @param sortBy
     * @param skip
     * @param limit
     * @param param
     * @return List of operational entities or an empty list
     * @throws NGFWApplicationException if an error occurs
     */
    @Transactional(noRollbackFor = ApplicationException.class)
    <T extends OperationalEntity> EntityList<T> getAll(@NotNull Class<T> entityClass,
                                                       @NotNull Collection<String> sortBy,
                                                       @NotNull Long skip,
                                                       @NotNull Long limit,
                                                       @NotNull ServiceParam param) throws NGFWApplicationException;

    /**
     * This method is used for getting a list of operational entities for specified entity class.
     * @param entityClass
     * @param <T> operational entity
     * @param serviceParam
     * @return List of operational entities or an empty list
     * @throws NGFWApplicationException if an error occurs
     */
    @Transactional(noRollbackFor = ApplicationException.class)
    <T extends OperationalEntity> EntityList<T> getAll(@NotNull Class<T> entityClass,
                                                       @NotNull ServiceParam serviceParam) throws NGFWApplicationException;

    /**
     * This method is used for getting an operational entity by uuid.
     * @param entityClass
     * @param uuid
     * @param serviceParam
     * @param <T>
     * @return operational entity object
     * @throws NGFWApplicationException
     */
    @Transactional
    <T extends OperationalEntity> T getEntity(Class<T> entityClass,
                                              String uuid,
                                              ServiceParam serviceParam) throws NGFWApplicationException;

    /**
     * This method is to create an operational entity.
     * @param entityClass
     * @param newObject
     * @param param
     * @param <T>
     * @return null or entity object
     * @throws NGFWApplicationException
     */
    <T extends OperationalEntity> T create(@NotNull Class<T> entityClass,
                                           @NotNull T newObject,
                                           @NotNull ServiceParam param) throws NGFWApplicationException;

    /**
     * This method is used to delete an operational entity by uuid
     *
     * @param entityClass
     * @param uuidToDelete
     * @param param
     * @param <T>
     * @throws NGFWApplicationException
     */
    <T extends OperationalEntity> void delete(@NotNull Class<T> entityClass,
                                              @NotNull String uuidToDelete,
                                              @NotNull ServiceParam param) throws NGFWApplicationException;
}
