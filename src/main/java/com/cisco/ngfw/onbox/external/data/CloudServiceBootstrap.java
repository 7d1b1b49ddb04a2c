package com.cisco.ngfw.onbox.external.data;

import com.cisco.ngfw.onbox.backend.repositories.ManagementEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.bootstrap.EntityBootstrap;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.CloudCommunicationSettings;
import com.cisco.ngfw.onbox.models.cloudservices.CloudService;

import java.util.Collection;
import java.util.Optional;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Bootstrapper for cloud services.
 * <p>
 * It's responsible for upgrading an existing cloud service to the latest schema, hence {@link CloudCommunicationSettings} objects
 * are used in this case.
 * <p>
 * During the initial bootstrap, new object is created with the values provided by {@link #newDefaultService()}.
 *
 * @param <T> service type
 */
abstract class CloudServiceBootstrap<T extends CloudService> extends EntityBootstrap {
    private static final Logger LOGGER = LoggerFactory.getLogger("cloudServicesLogger");
    private final ManagementEntityRepository managementEntityRepository;

    private final Class<T> entityClass;
    /**
     * The casts are needed because the fluent setters return the base type; the same param is used
     * for both reads and creates.
     */
    private final ServiceParam serviceParam = new ServiceParam()
            .requestSource(RepositoryParam.RequestSourceType.INTERNAL)
            .userName("system-user");

    CloudServiceBootstrap(ManagementEntityRepository managementEntityRepository, Class<T> entityClass) {
        this.managementEntityRepository = managementEntityRepository;
        this.entityClass = entityClass;
    }

    @Override
    public final void bootstrapEntities(boolean isUpgrade) throws NGFWApplicationException {
        // Only ApplicationException is wrapped into NGFWApplicationException; any other runtime
        // exception passes through unchanged.
        try {
            if (isUpgrade) {
                LOGGER.info("Bootstrapping {} during the upgrade.", entityClass.getSimpleName());
                upgrade();
            } else {
                LOGGER.info("Bootstrapping {} during the initial setup.", entityClass.getSimpleName());
                createDisabledServiceIfNotExists();
            }
        } catch (ApplicationException e) {
            LOGGER.error("Unable to bootstrap {}: {}", entityClass.getSimpleName(), e.getMessage());
            throw new NGFWApplicationException(e);
        }
    }

    /**
     * Returns a new object in the disabled state.
     */
    abstract T newDefaultService();

    /**
     * Converts existing {@link CloudCommunicationSettings} into an actual cloud service.
     *
     * @see com.cisco.ngfw.onbox.backend.services.CloudCommunicationSettingsConverter
     */
    abstract T toCloudService(CloudCommunicationSettings cloudSettings);

    private void upgrade() {
        Optional<CloudCommunicationSettings> cloudSettings = cloudCommunicationSettings();
        // When there is no settings object, the upgrade falls back to the same path as a fresh
        // setup, so an existing service is kept.
        if (!cloudSettings.isPresent()) {
            LOGGER.info("CloudCommunicationSettings object is not present, upgrade is triggered from versions above 6.6.0.");
            createDisabledServiceIfNotExists();
        } else {
            // This path does not check whether the service already exists and always calls create.
            upgradeFromSixFiveOrBelow(cloudSettings.get());
        }
    }

    /**
     * Creates a service from {@link CloudCommunicationSettings} in case the upgrade is triggered from 6.5 and below.
     * <p>
     * Note that there is no any checks performed with the values during creation.
     *
     * @param cloudSettings the existing {@link CloudCommunicationSettings}
     */
    private void upgradeFromSixFiveOrBelow(CloudCommunicationSettings cloudSettings) {
        LOGGER.info("CloudCommunicationSettings object is present, upgrade is triggered from versions below 6.5.0.");
        // Each subclass maps the shared settings object onto its own service type.
        T cloudService = toCloudService(cloudSettings);
        createCloudService(cloudService);
    }

    /**
     * Creates a service with disabled state during the initial setup of the device and
     * in case the upgrade finds no {@link CloudCommunicationSettings}.
     * <p>
     * Nothing is created if the service already exists in the system.
     */
    private void createDisabledServiceIfNotExists() {
        // Any existing object of this type counts as present, whatever its enabled state, so its
        // stored values are never reset.
        if (isServiceExits()) {
            LOGGER.info("{} entity won't be created since it is already present in the system.", entityClass.getSimpleName());
            return;
        }
        LOGGER.info("{} entity is not present in the system, going to create it.", entityClass.getSimpleName());
        T defaultService = newDefaultService();
        createCloudService(defaultService);
    }

    private boolean isServiceExits() {
        Collection<T> allServices = managementEntityRepository.getAllObjects(entityClass, (RepositoryParam) serviceParam);
        // The check only asks whether the collection is non-empty, so a null result also counts as
        // "no service".
        return CollectionUtils.isNotEmpty(allServices);
    }

    private void createCloudService(T cloudService) {
        managementEntityRepository.create(entityClass, cloudService, (RepositoryParam) serviceParam);
    }

    private Optional<CloudCommunicationSettings> cloudCommunicationSettings() {
        // This builds a new RepositoryParam with the same source and user as serviceParam, but as
        // the base type, not as a ServiceParam.
        RepositoryParam repoParam = new RepositoryParam()
                .requestSource(RepositoryParam.RequestSourceType.INTERNAL).
                userName("system-user");
        Collection<CloudCommunicationSettings> entities = managementEntityRepository.getAllObjects(CloudCommunicationSettings.class, repoParam);
        // findAny is used here, so with several settings objects the one chosen is not fixed.
        return entities.stream().findAny();
    }
}
