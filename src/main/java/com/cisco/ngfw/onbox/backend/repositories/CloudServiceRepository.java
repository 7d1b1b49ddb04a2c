/*
 * Provides a base for repositories of one cloud service type. Before an entity is stored, persist
 * passes it to the service delegate's update as a fixed system user, so the running service
 * follows the stored state. Upgrade import/export requests skip the delegate and are stored
 * directly. A delegate failure is logged and swallowed, and the entity is stored either way;
 * subclasses supply the concrete class used for the cast and the update.
 */
package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.backend.services.CloudServiceServiceDelegate;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.models.ManagementEntity;
import com.cisco.ngfw.onbox.models.cloudservices.CloudService;

import javax.validation.constraints.NotNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

abstract class CloudServiceRepository<C extends CloudService> extends ManagementEntityRepositoryImpl {

    private static final Logger LOGGER = LoggerFactory.getLogger("cloudServicesLogger");


    private final ServiceParam serviceParam;
    private final CloudServiceServiceDelegate<C> cloudServiceServiceDelegate;

    CloudServiceRepository(CloudServiceServiceDelegate<C> cloudServiceServiceDelegate) {

        // One ServiceParam with user name "system-user" is built once and reused for every
        // delegate update.
        this.serviceParam = new ServiceParam().userName("system-user");
        this.cloudServiceServiceDelegate = cloudServiceServiceDelegate;
    }

    @Override
    public <T extends ManagementEntity> T persist(@NotNull Class<T> entityClass,
                                                  @NotNull T newObject,
                                                  @NotNull RepositoryParam<?> repositoryParam) {

        // Import/export during upgrade only restores stored data, so the delegate is not invoked.
        if (repositoryParam.getRequestSource() == RepositoryParam.RequestSourceType.UPGRADE_IMPORT_EXPORT) {
            return super.persist(entityClass, newObject, repositoryParam);
        }

        try {

            // A newObject that is not an instance of C throws ClassCastException here; it is
            // caught below and the object is still persisted.
            C objectBeingPersisted = getCloudServiceClass().cast(newObject);
            // The supplier hands the delegate the same object being persisted.
            cloudServiceServiceDelegate.update(getCloudServiceClass(), objectBeingPersisted, serviceParam,
                                               () -> objectBeingPersisted);

        } catch (Exception ex) {
            String entityClassName = entityClass.getName();
            String msg = String.format("Failed to set state of '%s' cloud service, according to the sate of persisting "
                                       + "one", entityClassName);
            LOGGER.error(msg, ex);
        }

        return super.persist(entityClass, newObject, repositoryParam);
    }

    abstract Class<C> getCloudServiceClass();
}
