/*
 * Declares the operations on operational entities: listing with sort and paging, plain listing,
 * lookup by UUID, create and delete. Every call takes the entity class and a ServiceParam. The
 * three read methods are marked @Transactional; create and delete are not.
 */
package com.cisco.ngfw.onbox.backend.services;

import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.OperationalEntity;

import java.util.Collection;

import javax.validation.constraints.NotNull;

import org.springframework.transaction.annotation.Transactional;

/**
 * Interface for business logic on operational entities.
 *
 */
public interface OperationalEntityService {
    /**
     * Here sortBy, skip and limit must be non-null, unlike the management service, which passes
     * nulls for an unbounded listing.
     */
    @Transactional
    public <T extends OperationalEntity> EntityList<T> getAll(
            @NotNull Class<T> entityClass,
            @NotNull Collection<String> sortBy, @NotNull Long skip, @NotNull Long limit,
            @NotNull ServiceParam param) throws NGFWApplicationException;

    @Transactional
    public <T extends OperationalEntity> EntityList<T> getAll(
            @NotNull Class<T> entityClass,
            @NotNull ServiceParam param) throws NGFWApplicationException;
    
    /**
     * The class is Class<?>, so the returned type T is inferred from the caller's assignment
     * rather than tied to the class passed in.
     */
    @Transactional
    public <T extends OperationalEntity> T getEntity(Class<?> entityClass, String uuid,
                                                     ServiceParam param) throws NGFWApplicationException;

    public <T extends OperationalEntity> T create(@NotNull Class<T> entityClass,
                                                  @NotNull T newObject,
                                                  @NotNull ServiceParam param) throws NGFWApplicationException;
    
    public <T extends OperationalEntity> void delete(@NotNull Class<T> entityClass,
                                                     @NotNull String uuidToDelete,
                                                     @NotNull ServiceParam param) throws NGFWApplicationException;
}
