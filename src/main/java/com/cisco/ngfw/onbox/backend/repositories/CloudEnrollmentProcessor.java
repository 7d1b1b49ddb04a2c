/*
 * After each deployment completes, reconciles the stored cloud enrollment with the SSE connector's
 * state, until the sync is recorded in NGFWCache. If no CloudEnrollment exists, the connector
 * decides whether one is created, or whether a stale context is force-removed or the connector
 * process is stopped with cloud services reset. CloudCommunicationSettings is then deleted. In
 * every case the device configuration is refreshed and configured event types are re-enabled. Only
 * then is the cache key set, so any exception leaves it unset and the next deployment retries.
 */
package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.backend.services.CloudEnrollmentService;
import com.cisco.ngfw.onbox.backend.services.ManagementEntityService;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.backend.services.cloudevents.CloudEventsCli;
import com.cisco.ngfw.onbox.cache.NGFWCache;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.external.sse.CloudEnrollmentState;
import com.cisco.ngfw.onbox.external.sse.SseConnector;
import com.cisco.ngfw.onbox.external.sse.SseConnectorException;
import com.cisco.ngfw.onbox.external.sse.SseConnectorProcess;
import com.cisco.ngfw.onbox.external.sse.SseProcessException;
import com.cisco.ngfw.onbox.models.CloudCommunicationSettings;
import com.cisco.ngfw.onbox.models.CloudRegion;
import com.cisco.ngfw.onbox.models.cloudservices.CloudEnrollment;
import com.cisco.ngfw.onbox.models.cloudservices.CloudEvents;
import com.cisco.ngfw.onbox.models.cloudservices.CloudService;
import com.cisco.ngfw.onbox.models.cloudservices.DefenseOrchestrator;
import com.cisco.ngfw.onbox.models.cloudservices.EventType;
import com.cisco.ngfw.onbox.models.cloudservices.SuccessNetwork;
import com.cisco.ngfw.onbox.models.smartlicensing.ConnectionType;
import com.cisco.ngfw.onbox.models.smartlicensing.SmartAgentConnection;

import java.util.Collection;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CloudEnrollmentProcessor implements DeploymentStatusListener
{
    private static final Logger LOGGER = LoggerFactory.getLogger("cloudServicesLogger");

    /**
     * Any non-null value under this key means the sync is done;
     * CloudEnrollmentSyncLifecycleListener writes the same key when eval mode starts.
     */
    public static final String CLOUD_ENROLLMENT_SYNCED_KEY = "enrollmentSyncRequired";

    private final SseConnector sseConnector;

    private final ManagementEntityService managementEntityService;

    private final CloudRegionRepository cloudRegionRepository;

    private final CloudEnrollmentService cloudEnrollmentService;

    private final SseConnectorProcess sseConnectorProcess;

    private final NGFWCache ngfwCache;

    private final CloudEventsCli cloudEventsCli;

    @Autowired
    public CloudEnrollmentProcessor(SseConnector sseConnector, ManagementEntityService managementEntityService,
            CloudRegionRepository cloudRegionRepository, CloudEnrollmentService cloudEnrollmentService,
            SseConnectorProcess sseConnectorProcess, NGFWCache ngfwCache, CloudEventsCli cloudEventsCli)
    {
        this.sseConnector = sseConnector;
        this.managementEntityService = managementEntityService;
        this.cloudRegionRepository = cloudRegionRepository;
        this.cloudEnrollmentService = cloudEnrollmentService;
        this.sseConnectorProcess = sseConnectorProcess;
        this.ngfwCache = ngfwCache;
        this.cloudEventsCli = cloudEventsCli;
    }

    @Override
    public void onDeploymentComplete()
    {
        // Checked on every deployment, so once the key is set no later deployment calls the
        // connector from here.
        if (isSyncAlreadyPerformed()) {
            LOGGER.info("No need to sync CloudEnrollment with SSE Connector state.");
        } else {
            syncEnrollmentStateWithConnector();
        }
    }

    private void syncEnrollmentStateWithConnector()
    {
        // Every repository call in one sync run shares this INTERNAL, system-user parameter.
        ServiceParam param = newServiceParam();
        try {
            // An existing enrollment skips only the connector-derived steps; the refresh, event
            // and marking steps below still run.
            if (isCloudEnrollmentExists(param)) {
                LOGGER.info("Cloud Enrollment object exist, hence no actions required.");
            } else {
                doSyncEnrollmentStateWithConnector(param);
                // The settings object is removed only on the path where no enrollment existed. Its
                // removal comes after doSyncEnrollmentStateWithConnector, so a failure there
                // leaves it in place.
                deleteCloudSettingsObject(param);
            }

            // markSyncSuccessful comes last, so a failure in the refresh or event step leaves the
            // key unset and the whole sync repeats after the next deployment.
            refreshDeviceConfiguration();
            ensureEventsEnabled(param);

            markSyncSuccessful();
        } catch (Exception e) {
            LOGGER.error("Synchronisation with Cloud failed: " + e.getMessage(), e);
        }
    }

    private void refreshDeviceConfiguration() throws SseConnectorException
    {
        try {
            sseConnector.refreshDeviceConfiguration();
        } catch (SseConnectorException e) {
            LOGGER.error("Update of the SSE Context failed", e);
            throw e;
        }
    }

    private void ensureEventsEnabled(ServiceParam param) throws NGFWApplicationException
    {
        try {
            CloudEvents cloudEvents = CloudServiceProvider.getCloudService(managementEntityService,
                    CloudEvents.class, param);
            // When the service is disabled no event type is touched, and the step still counts as
            // successful.
            if (cloudEvents.getEnableService()) {
                ensureEventsEnabledState(cloudEvents.getEventTypes());
            } else {
                LOGGER.info("Cloud Events are disabled. No need to ensure enabled state.");
            }
        } catch (NGFWApplicationException e) {
            LOGGER.error("Failed to ensure that all Event Types are enabled", e);
            throw e;
        }
    }

    private void ensureEventsEnabledState(Set<EventType> eventTypes) throws NGFWApplicationException
    {
        // Types are enabled one at a time. The first failure stops the loop, so later types stay
        // as they were; an empty set does nothing.
        for (EventType eventType : eventTypes) {
            cloudEventsCli.enableEvents(eventType);
        }
    }

    /**
     * Function performs one of the following:
     * <ul>
     * <li>if the device is enrolled to Cloud it creates CloudEnrollment entity</li>
     * <li>if the SSE Connector's context activation is still in progress, the context is force removed
     * and all the cloud services are disabled</li>
     * <li>otherwise it stops SSE Connector if it's running and disables all the cloud services</li>
     * </ul>
     */
    private void doSyncEnrollmentStateWithConnector(ServiceParam param) throws Exception
    {
        // Connection to the cloud is tested first. A connected device gets an enrollment even if
        // the connector state would also report activation in progress.
        if (isSseContextEnrolled()) {
            LOGGER.info("The device is enrolled, going to create CloudEnrollment entity.");
            createCloudEnrollment(param);
        } else if (isContextActivationInProgress()) {
            // A stale activation is handled by deleting the context and resetting services. The
            // connector process is not stopped on this path.
            LOGGER.info("Since SSE Context is in the stale state, going to force remove it");
            forceRemoveSseContext();
            disableAllCloudServices(param);
        } else {
            LOGGER.info("The device is not enrolled, CloudEnrollment won't be created.");
            stopSseProcessIfRunning();
            LOGGER.info("Disable all the services if it's not enabled.");
            disableAllCloudServices(param);
        }
    }

    private boolean isSseContextEnrolled()
    {
        return cloudEnrollmentService.isConnectedToCloud();
    }

    private boolean isContextActivationInProgress() throws SseConnectorException
    {
        // Logged before the check so the raw connector state is visible when this branch decides
        // what to do.
        CloudEnrollmentState enrollmentState = sseConnector.getEnrollmentState();
        LOGGER.info("SSE Context state is '{}'", enrollmentState);
        return enrollmentState.isContextActivationInProgress();
    }

    private void forceRemoveSseContext() throws Exception
    {
        sseConnector.forceDeleteContext();
    }

    private void deleteCloudSettingsObject(ServiceParam param) throws NGFWApplicationException
    {
        Optional<CloudCommunicationSettings> cloudSettings = managementEntityService
                .getAll(CloudCommunicationSettings.class, param)
                .getEntities().stream()
                .findFirst();

        if (cloudSettings.isPresent()) {
            LOGGER.info("CloudCommunicationSettings object is present. Removing it.");
            String uuid = cloudSettings.get().getUuid();
            // Only the first settings object found is deleted; if several exist, the rest remain.
            managementEntityService.delete(CloudCommunicationSettings.class, uuid, param);
        }
    }

    private void disableAllCloudServices(ServiceParam serviceParam) throws NGFWApplicationException
    {
        // Reset in this order; a failure on one service leaves the services after it unchanged.
        updateToDefaultState(CloudEvents.class, serviceParam);
        updateToDefaultState(SuccessNetwork.class, serviceParam);
        updateToDefaultState(DefenseOrchestrator.class, serviceParam);
    }

    private <T extends CloudService> void updateToDefaultState(Class<T> entityClass, ServiceParam serviceParam)
            throws NGFWApplicationException
    {
        T entity = CloudServiceProvider.getCloudService(managementEntityService, entityClass, serviceParam);
        LOGGER.info("Cloud Service '{}' state: {}", entity.getClass().getName(),
                entity.getEnableService() ? "enabled" : "disabled");

        // Services that are already disabled are not written, so this method issues no update for
        // them.
        if (entity.getEnableService()) {
            LOGGER.warn("Cloud Service {} is enabled but the enrollment is missing. " + "Disabling the service.",
                    entity.getClass().getName());
            entity.toDefaultState();

            managementEntityService.update(entityClass, entity, serviceParam);
        }
    }

    private void createCloudEnrollment(ServiceParam serviceParam) throws NGFWApplicationException
    {
        // Falls back to the default region instead of failing, so an enrollment is still created
        // when the connector cannot report a domain.
        CloudRegion cloudRegion = getRegionForEnrollment();

        CloudEnrollment enrollment = new CloudEnrollment();
        enrollment.setRegion(cloudRegion.getRegion());
        enrollment.setAccountType(getAccountTypeForEnrollment(serviceParam));
        managementEntityService.create(CloudEnrollment.class, enrollment, serviceParam);
    }

    /**
     * Function asks for the CloudRegion domain from the Connector and looks for the
     * CloudRegion with that domain. If such CloudRegion exists, it is returned.
     * If CloudRegion is not found or the Connector can't provide the domain,
     * the default CloudRegion is returned.
     *
     * @return CloudRegion object to be used for the CloudEnrollment
     */
    private CloudRegion getRegionForEnrollment()
    {
        try {
            Optional<String> regionDomain = sseConnector.getCloudRegionDomain();
            Optional<CloudRegion> regionFromContext = regionDomain
                    .flatMap(cloudRegionRepository::getCloudRegionWithDomain);

            // Traces: an empty domain gives the default region, and a domain with no matching
            // region also gives the default. A matching domain gives that region. orElseGet
            // fetches the default only when it is needed.
            return regionFromContext.orElseGet(cloudRegionRepository::getDefaultCloudRegion);
        } catch (SseConnectorException e) {
            LOGGER.warn("Could not obtain CloudRegion from SSE connector.");
            return cloudRegionRepository.getDefaultCloudRegion();
        }
    }

    private CloudEnrollment.AccountType getAccountTypeForEnrollment(ServiceParam serviceParam)
            throws NGFWApplicationException
    {
        // A registered smart license gives SMART_VIRTUAL_ACCOUNT; this is the account type
        // CloudEnrollmentLifecycleListener later checks before scheduling unenrollment.
        if (isSmartLicenseRegistered(serviceParam)) {
            return CloudEnrollment.AccountType.SMART_VIRTUAL_ACCOUNT;
        }

        return CloudEnrollment.AccountType.SECURITY_ACCOUNT;
    }

    private boolean isSmartLicenseRegistered(ServiceParam serviceParam) throws NGFWApplicationException
    {
        // True when any SmartAgentConnection has connection type REGISTER. No connections gives
        // false and so SECURITY_ACCOUNT; a null connection type also counts as not registered.
        return managementEntityService.getAll(SmartAgentConnection.class, serviceParam).getEntities().stream()
                .map(SmartAgentConnection::getConnectionType)
                .anyMatch(ConnectionType.REGISTER::equals);
    }

    private boolean isCloudEnrollmentExists(ServiceParam serviceParam) throws NGFWApplicationException
    {
        Collection<CloudEnrollment> enrollments = managementEntityService
                .getAll(CloudEnrollment.class, serviceParam)
                .getEntities();

        return CollectionUtils.isNotEmpty(enrollments);
    }

    private void stopSseProcessIfRunning() throws SseProcessException
    {
        // Stops the process only when it is running, so calling this on a stopped connector is a
        // no-op.
        if (sseConnectorProcess.isRunning()) {
            LOGGER.warn("Connector is running, but the device is not enrolled. Stopping the connector.");
            sseConnectorProcess.stop();
        }
    }

    private boolean isSyncAlreadyPerformed()
    {
        // Only presence is tested, so a stored false would still count as already synced.
        return ngfwCache.getKey(CLOUD_ENROLLMENT_SYNCED_KEY) != null;
    }

    private void markSyncSuccessful()
    {
        LOGGER.info("Marking CloudEnrollment sync as skipped.");
        ngfwCache.setKey(CLOUD_ENROLLMENT_SYNCED_KEY, true);
    }

    private static ServiceParam newServiceParam()
    {
        // Marks every write of the sync as an internal request made by the system user rather than
        // by a REST client.
        return new ServiceParam()
                .requestSource(RepositoryParam.RequestSourceType.INTERNAL)
                .userName("system-user");
    }

}
