/*
 * Fetches the single instance of an entity type from three kinds of repository. Each overload
 * reads all matching objects and reduces them with Guava's getOnlyElement, which gives null for an
 * empty result and throws IllegalArgumentException when there is more than one object.
 */
package com.cisco.ngfw.onbox.utils;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.EntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.ManagementEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.IdEntity;
import com.cisco.ngfw.onbox.models.ManagementEntity;
import com.google.common.collect.Iterables;

import java.util.Collection;

import javax.annotation.Nullable;

public final class Entities {

    private Entities() {}

    @Nullable
    public static <T extends IdEntity> T getSingleton(EntityRepository entityRepository, Class<T> entityClass) {
        // Uses a default RepositoryParam, so every stored object of the class is read.
        Collection<T> objects = entityRepository.getAll(entityClass, new RepositoryParam()).getEntities();
        return Iterables.getOnlyElement(objects, null);
    }

    @Nullable
    public static <T extends ManagementEntity> T getSingleton(
            ManagementEntityRepository managementEntityRepository, Class<T> entityClass) {
        // This repository returns the objects directly as a collection, with no getEntities step.
        Collection<T> objects = managementEntityRepository.getAllObjects(entityClass, new RepositoryParam());
        return Iterables.getOnlyElement(objects, null);
    }

    @Nullable
    public static <T extends ConfigEntity> T getSingleton(
            ConfigurationEntityRepository configurationEntityRepository, Class<T> entityClass, RepositoryParam param) {
        // Unlike the other overloads, the caller's param decides which objects are read.
        final Collection<T> objects = configurationEntityRepository.getAll(entityClass, param).getEntities();
        return Iterables.getOnlyElement(objects, null);
    }
}
