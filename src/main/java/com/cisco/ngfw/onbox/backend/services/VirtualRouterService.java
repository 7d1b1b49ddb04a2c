package com.cisco.ngfw.onbox.backend.services;

import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.routing.VirtualRouter;

import java.util.Collection;

import javax.validation.constraints.NotNull;

import org.springframework.transaction.annotation.Transactional;

/**
 * Gets virtual router list and handles virtual router related operations (Add/Edit/Delete).
 *
 */
public interface VirtualRouterService {

    /**
     * Write lock timeout used by mutating operations such as delete; the value is passed to the
     * lock annotation unchanged, so its unit is whatever that annotation expects.
     */
    long DEFAULT_LOCK_TIMEOUT = 60000;

    /**
     * Gets virtual router list.
     *
     * @param sortBy    {@link Collection<String> sortBy}
     * @param skip      skip
     * @param limit     limit
     * @param param     {@link  ServiceParam }
     * @return virtual router list
     *
     * @throws NGFWApplicationException ngfw application exception
     */
    @Transactional(readOnly = true)
    EntityList<VirtualRouter> getAll(final Collection<String> sortBy,
                                     final Long skip,
                                     final Long limit,
                                     final ServiceParam param) throws NGFWApplicationException;

    /**
     * Gets virtual router object.
     *
     * @param vrfId    virtual router id
     * @param param    {@link ServiceParam}
     * @return virtual router
     *
     * @throws NGFWApplicationException ngfw application exception
     */
    @Transactional(readOnly = true)
    VirtualRouter getEntity(final String vrfId, final ServiceParam param) throws NGFWApplicationException;

    /**
     * Method is used to delete a virtual router object in the configuration database given an uuid.
     *
     * @param entityClass  the entity class
     * @param uuidToDelete the uuid of the object to be deleted
     * @param param        {@link  ServiceParam}
     * @return deleted object
     *
     * @throws NGFWApplicationException ngfw application exception
     */
    @Transactional
    VirtualRouter delete(@NotNull final Class<VirtualRouter> entityClass,
                         @NotNull final String uuidToDelete,
                         @NotNull final ServiceParam param) throws NGFWApplicationException;
}
