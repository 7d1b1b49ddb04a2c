/*
 * Declares the class-generic operations for IdEntity subtypes. Each takes the entity class, a
 * RepositoryParam and an NgfwCallable carrying the data-access work to perform. An implementation
 * such as DefaultIdEntityService converts the param and hands both the arguments and the callable
 * to that class's delegate, which decides how the callable is used.
 */
package com.cisco.ngfw.onbox.backend.services;

import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.ContainedObject;
import com.cisco.ngfw.onbox.models.ContainerObject;
import com.cisco.ngfw.onbox.models.IdEntity;

import java.util.Collection;

import javax.validation.constraints.NotNull;

import org.hibernate.validator.constraints.NotEmpty;

/**
 * Defines the general entity service interface for
 * {@link IdEntity} subtypes.
 */
public interface IdEntityService {

    public <T extends IdEntity> T getObjectByUuid(@NotNull Class<T> entityClass, @NotEmpty String uuid, @NotNull RepositoryParam param,
            NgfwCallable<T> entityService) throws NGFWApplicationException;

    public <T extends IdEntity> T getObjectByName(Class<T> entityClass, String name, RepositoryParam param, NgfwCallable<T> entityService)
            throws NGFWApplicationException;

    /**
     * sortBy, skip and limit carry no constraints here. ContainerEntityServiceImpl passes NO_SORT
     * and -1 when it supplies no ordering or paging of its own.
     */
    public <T extends IdEntity> EntityList<T> getAll(@NotNull Class<T> entityClass, Collection<String> sortBy, Long skip, Long limit,
            @NotNull RepositoryParam param, NgfwCallable<EntityList<T>> entityService) throws NGFWApplicationException;

    /**
     * The bounds require T to be a container of U, so the element type of the returned list
     * follows from the container class passed in.
     */
    public <T extends ConfigEntity & ContainerObject<U>, U extends ConfigEntity & ContainedObject> EntityList<U> // NOSONAR
            getAllContained(@NotNull Class<T> entityClass, String containerUuid, Collection<String> sortBy, // NOSONAR
                    Long skip, Long limit, @NotNull RepositoryParam param, // NOSONAR
                    NgfwCallable<EntityList<U>> entityService) // NOSONAR
                            throws NGFWApplicationException; // NOSONAR

    public <T extends IdEntity> T create(@NotNull Class<T> entityClass, @NotNull T object, @NotNull RepositoryParam param,
            NgfwCallable<T> entityService) throws NGFWApplicationException;

    public <T extends IdEntity> T update(@NotNull Class<T> entityClass, @NotNull T object, @NotNull RepositoryParam param,
            NgfwCallable<T> entityService) throws NGFWApplicationException;

    public <T extends IdEntity> T delete(@NotNull Class<T> entityClass, @NotNull String uuid, @NotNull RepositoryParam param,
            NgfwCallable<T> entityService) throws NGFWApplicationException;

    /**
     * Same shape as create and update; what persisting does beyond them is left to the delegate
     * and the callable.
     */
    public <T extends IdEntity> T persist(@NotNull Class<T> entityClass, @NotNull T object, @NotNull RepositoryParam param,
            NgfwCallable<T> entityService) throws NGFWApplicationException;
}
