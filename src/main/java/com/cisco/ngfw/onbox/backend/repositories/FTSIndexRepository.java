package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.ContainedObject;
import com.cisco.ngfw.onbox.models.ContainerObject;

import java.util.Collection;

import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Full text search over ConfigEntities scoped by container type. The search method requires an
 * enclosing transaction and fails if it is called without one.
 */
public interface FTSIndexRepository {

    /**
     * A fresh full text search index for ConfigEntities will be created if it
     * does not already exist.
     *
     * @throws NGFWApplicationException
     */
    void addIndexForConfigEntity() throws NGFWApplicationException;

    /**
     * Get all entities which fall under the scope of the given container type
     * and match the given fullTextSearchTerm.
     *
     * @param containerClass          The {@link Class} of the container type
     * @param fullTextSearchTerm      The term used to match text to entity fields
     * @param fullTextSortTerm        The field used to determine what is considered best match
     * @param fullTextFilterTerm      The filter term
     * @param sortKeys                Specifies the sort keys of data in the page
     * @param offset                  Offset of the page
     * @param limit                   Limit on the count of entities in the page
     * @param repositoryParam         Contains metadata
     */
    @Transactional(readOnly = true, propagation = Propagation.MANDATORY)
    <T extends ConfigEntity & ContainedObject, S extends ConfigEntity & ContainerObject> EntityList<T> getAllFTSFiltered(
            Class<S> containerClass,
            String fullTextSearchTerm,
            String fullTextSortTerm,
            String fullTextFilterTerm,
            Collection<String> sortKeys,
            Long offset,
            Long limit,
            RepositoryParam repositoryParam);

}
