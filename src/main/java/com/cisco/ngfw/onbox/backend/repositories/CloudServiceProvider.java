package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.backend.services.ManagementEntityService;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.cloudservices.CloudService;

import java.util.Collection;

/**
 * Provides utility methods for fetching the {@link CloudService}s entities from db.
 *
 */
public class CloudServiceProvider {

    /**
     * Holds only static helpers and is not meant to be instantiated.
     */
    private CloudServiceProvider() {

    }

    /**
     * Retrieves single {@link CloudService} instance from the db.
     *
     * @param managementEntityRepository the {@link ManagementEntityRepository} instance
     * @param entityClass the class of the {@link CloudService} which entity to retrieve from db
     * @param repositoryParam the {@link RepositoryParam}
     * @param <T> the cloud service type
     * @return the {@link CloudService} instance
     * @throws ApplicationException if cloud service was not found in db
     */
    public static <T extends CloudService> T getCloudService(
            ManagementEntityRepository managementEntityRepository,
            Class<T> entityClass,
            RepositoryParam repositoryParam) {

        // Loads every stored entity of the type, but only the first is used. When several exist,
        // which one is returned depends on the collection's iteration order.
        Collection<T> allCloudServicesOfType = managementEntityRepository.getAllObjects(entityClass, repositoryParam);
        return getFirstEntityFromCollection(allCloudServicesOfType, entityClass);
    }

    /**
     * Retrieves single {@link CloudService} instance from the db.
     *
     * @param managementEntityService the {@link ManagementEntityService} instance
     * @param entityClass the class of the {@link CloudService} which entity to retrieve from db
     * @param serviceParam the {@link ServiceParam}
     * @param <T> the cloud service type
     * @return the {@link CloudService} instance
     * @throws ApplicationException if cloud service was not found in db
     */
    public static <T extends CloudService> T getCloudService(
        ManagementEntityService managementEntityService,
        Class<T> entityClass,
        ServiceParam serviceParam) throws NGFWApplicationException {

        // Same lookup through the service layer. Both overloads share the not-found handling
        // below.
        Collection<T> allCloudServicesOfType = managementEntityService.getAll(entityClass, serviceParam)
                                                                      .getEntities();
        return getFirstEntityFromCollection(allCloudServicesOfType, entityClass);
    }

    private static <T extends CloudService> T getFirstEntityFromCollection(Collection<T> collection,
                                                                           Class<T> entityClass) {

        // The simple class name goes into the error message so it can name the missing service
        // type.
        String entityClassSimpleName = entityClass.getSimpleName();
        return collection
                .stream()
                .findFirst()
                .orElseThrow(
                        () -> new ApplicationException("GENERAL.cloudServiceWasNotFoundInDatabase",
                                                       entityClassSimpleName));
    }
}
