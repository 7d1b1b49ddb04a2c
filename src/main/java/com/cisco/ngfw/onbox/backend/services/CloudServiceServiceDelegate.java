package com.cisco.ngfw.onbox.backend.services;

import com.cisco.ngfw.onbox.backend.repositories.CloudServiceProvider;
import com.cisco.ngfw.onbox.backend.repositories.ManagementEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.external.sse.SseConnector;
import com.cisco.ngfw.onbox.external.sse.SseConnectorException;
import com.cisco.ngfw.onbox.models.cloudservices.CloudService;

import javax.validation.constraints.NotNull;

import org.apache.commons.lang3.ObjectUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is the implementation of CloudService services by delegation. It handles the common scenario of creating
 * and disabling/enabling of a CloudService object
 */
public abstract class CloudServiceServiceDelegate<T extends CloudService> implements EntityServiceDelegate<T> {
    private static final Logger LOGGER = LoggerFactory.getLogger("cloudServicesLogger");

    private final SseConnector sseConnector;
    private final ManagementEntityRepository managementEntityRepository;

    CloudServiceServiceDelegate(SseConnector sseConnector, ManagementEntityRepository managementEntityRepository) {
        this.sseConnector = sseConnector;
        this.managementEntityRepository = managementEntityRepository;
    }

    @Override
    public T create(@NotNull Class<T> entityClass, @NotNull T cloudService,
                @NotNull ServiceParam serviceParam, NgfwCallable<T> entityService)
            throws NGFWApplicationException {
        try {
            beforeServiceCreate(cloudService);
            // The connector is told to enable the service only when the new object arrives
            // enabled. A disabled object is stored without any connector call.
            toggleServiceOnCreate(entityClass, cloudService);
            return entityService.call();

        } catch (Exception ex) {
            // Any failure from the hook, the connector toggle or the persisting call is logged
            // with its message only and rethrown wrapped as a generic unknown error. No undo runs
            // on create.
            LOGGER.error("Failed to create '{}' object: {}", entityClass.getSimpleName(), ex.getMessage());
            throw new NGFWApplicationException(new ApplicationException("GENERAL.unknownError", ex));
        }
    }

    @Override
    public T update(@NotNull Class<T> entityClass, @NotNull T cloudService,
                @NotNull ServiceParam serviceParam, NgfwCallable<T> entityService)
            throws NGFWApplicationException {
        // The stored copy is read before any change, so it can be used both to detect a toggle and
        // to restore the previous state if the update fails.
        T storedCloudService = CloudServiceProvider.getCloudService(managementEntityRepository, entityClass,
                                                                    (RepositoryParam) serviceParam);
        try {
            beforeServiceUpdate(storedCloudService, cloudService);
            toggleServiceOnUpdate(entityClass, storedCloudService, cloudService);
            // This must run before entityService.call() persists the change. Otherwise the
            // repository would already hold the newly enabled service, and the "no service enabled
            // yet" check would never pass.
            refreshContextOnEnable(storedCloudService, cloudService, (RepositoryParam) serviceParam);
            return entityService.call();

        } catch (Exception ex) {
            LOGGER.error("Failed to update '{}' object: {}", entityClass.getSimpleName(), ex.getMessage());
            // On failure the stored state is restored: the concrete hook first, then the connector
            // is toggled back to the stored flag. The connector toggle runs even when nothing had
            // been toggled yet.
            beforeServiceRevert(storedCloudService);
            toggleServiceOnRevert(entityClass, storedCloudService);
            throw new NGFWApplicationException(new ApplicationException("GENERAL.unknownError", ex));
        }
    }

    /**
     * Invoked before executing toggle logic, so concrete service can handle it's own logic on toggling
     * on create operation
     * @param cloudServiceToCreate the cloud service object to be created
     *
     * @throws NGFWApplicationException if the concrete service failed to execute its own logic
     */
    abstract void beforeServiceCreate(T cloudServiceToCreate) throws NGFWApplicationException;

    /**
     * Invoked before executing toggle logic, so concrete service can handle it's own logic on toggling
     * on update operation
     * @param storedCloudService the stored cloud service object
     * @param updatedCloudService the updated cloud service object
     *
     * @throws NGFWApplicationException if the concrete service failed to execute its own logic
     */
    abstract void beforeServiceUpdate(T storedCloudService, T updatedCloudService) throws NGFWApplicationException;

    /**
     * Invoked before executing the revert logic, so concrete service can handle it's own logic on reverting
     * the backend object
     *
     * @param storedCloudService a cloud service object
     *
     * @throws NGFWApplicationException if the concrete service failed to execute its own logic
     */
    abstract void beforeServiceRevert(T storedCloudService) throws NGFWApplicationException;

    /* Implements toggling logic for cloud service */
    private void toggleServiceOnCreate(Class<T> entityClass, T cloudService)
            throws SseConnectorException {
        if (cloudService.getEnableService()) {
            sseConnector.toggleService(entityClass, cloudService.getEnableService());
        }
    }

    /* Implements toggling logic for cloud service */
    private void toggleServiceOnUpdate(Class<T> entityClass, T storedService, T updatedCloudService)
            throws SseConnectorException {
        if (isServiceWasToggled(storedService, updatedCloudService)) {
            sseConnector.toggleService(entityClass, updatedCloudService.getEnableService());
        }
    }

    private void refreshContextOnEnable(T storedService, T updatedService, RepositoryParam param)
            throws SseConnectorException {
        // This is true only for a transition from disabled to enabled. It is false for enabled to
        // enabled and for any disabling.
        boolean wasServiceEnabled = !storedService.getEnableService() && updatedService.getEnableService();
        if (wasServiceEnabled && isFirstEnabledService(updatedService, param)) {
            LOGGER.info("'{}' is the first Cloud Service being enabled, therefore refreshing the SSE Context",
                        updatedService.getClass().getSimpleName());
            sseConnector.refreshDeviceConfiguration();
        }
    }

    private boolean isFirstEnabledService(T updatedService, RepositoryParam param) {
        // The repository still reflects the state before this update, so "none enabled" means this
        // service will be the only enabled one. An empty repository also counts as none enabled.
        return updatedService.getEnableService() && isServicesDisabled(param);
    }

    private boolean isServicesDisabled(RepositoryParam param) {
        return managementEntityRepository.getAllObjects(CloudService.class, param).stream()
            .noneMatch(CloudService::getEnableService);
    }

    private void toggleServiceOnRevert(Class<T> entityClass, T storedCloudService) {
        try {
            // A failure here is only logged, so the exception that caused the revert is the one
            // that reaches the caller.
            sseConnector.toggleService(entityClass, storedCloudService.getEnableService());
        } catch (SseConnectorException ex) {
            String msg = String.format("Failed to revert '%s' cloud service configuration", entityClass.getSimpleName());
            LOGGER.error(msg, ex);
        }
    }

    private boolean isServiceWasToggled(T storedService, T cloudService) {
        // ObjectUtils.notEqual compares two null flags as equal, which counts as no toggle.
        return ObjectUtils.notEqual(storedService.getEnableService(), cloudService.getEnableService());
    }
}
