/*
 * Takes the device out of the cloud and clears its enrollment record. Un-enrollment reads the live
 * SSE enrollment state and picks one of three paths: a graceful unenroll when enrolled, a forced
 * context removal while context activation is in progress, or no SSE call at all. In every path
 * the cloud services are then reset to their default state through the management entity service,
 * under an internal system-user parameter. Enrollment status comes from two sources: the cloud
 * services info repository, or a fresh SSE state read. Deleting the enrollment expects exactly one
 * stored enrollment record.
 */
package com.cisco.ngfw.onbox.backend.services;

import com.cisco.ngfw.onbox.backend.repositories.CloudServiceProvider;
import com.cisco.ngfw.onbox.backend.repositories.CloudServicesInfoRepository;
import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.external.sse.CloudEnrollmentState;
import com.cisco.ngfw.onbox.external.sse.SseConnector;
import com.cisco.ngfw.onbox.external.sse.SseConnectorException;
import com.cisco.ngfw.onbox.models.cloudservices.CloudEnrollment;
import com.cisco.ngfw.onbox.models.cloudservices.CloudService;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Provides functionality for SSE Enrollment.
 */
@Component
public class CloudEnrollmentService {

    @Autowired
    public CloudEnrollmentService(ManagementEntityService managementEntityService,
                                  CloudServicesInfoRepository cloudServicesInfoRepository,
                                  SseConnector sseConnector) {
        this.managementEntityService = managementEntityService;
        this.cloudServicesInfoRepository = cloudServicesInfoRepository;
        this.sseConnector = sseConnector;
    }

    /**
     * Unenrolls the device from the cloud and disables all cloud services.
     */
    public void unenroll() throws NGFWApplicationException {
        // The state is read once and decides the branch below; a failure here ends the method
        // before any service is reset.
        CloudEnrollmentState state = sseConnector.getEnrollmentState();

        LOGGER.info("SSE Context status: {}, {}", state.status(), state.description());
        if (state.isEnrolled()) {
            LOGGER.info("Device is enrolled, initiating un-enrollment");
            // If the graceful or forced removal throws, the reset at the end is skipped and the
            // cloud services keep their current settings.
            unenrollGracefully();
        } else if (state.isContextActivationInProgress()) {
            LOGGER.info("SSE Context is in intermediate state. Initiating the context force removal.");
            forceRemoveContext();
        } else {
            LOGGER.info("Device is not enrolled. Disabling cloud services without un-enrolling.");
        }
        LOGGER.error("Unenrollment completed. Disabling Cloud Services.");
        // Runs after all three branches, so a device that was never enrolled still gets its cloud
        // services reset.
        disableCloudServices();
    }

    /**
     * Indicates whether the device is enrolled to the cloud.
     */
    public boolean isEnrolled() {
        // Reads the repository, unlike isConnectedToCloud, which asks the SSE connector for the
        // live state.
        return cloudServicesInfoRepository.isEnrolled();
    }

    /**
     * Indicates whether the device is connected to the cloud, based on the current SSE enrollment state.
     */
    public boolean isConnectedToCloud() {
        try {
            return sseConnector.getEnrollmentState().isEnrolled();
        } catch (SseConnectorException e) {
            // Unwraps the connector failure and rethrows the application exception it carries, so
            // callers get that exception instead of the connector one.
            throw e.getApplicationException();
        }
    }

    /**
     * Deletes the existing cloud enrollment.
     *
     * @throws NGFWApplicationException if reading or deleting the enrollment fails.
     */
    public void deleteCloudEnrollment() throws NGFWApplicationException {
        // One fresh default parameter is shared by the read and the delete, not the system-user
        // parameter held in the field.
        ServiceParam param = new ServiceParam();
        CloudEnrollment enrollment = readCloudEnrollment(param);
        deleteCloudEnrollment(enrollment.getUuid(), param);
    }

    @VisibleForTesting
    void unenrollGracefully() throws NGFWApplicationException {
        sseConnector.unenroll();
    }

    private void forceRemoveContext() throws NGFWApplicationException {
        sseConnector.forceDeleteContext();
    }

    private void disableCloudServices() throws NGFWApplicationException {
        updateCloudServicesToDefaultState();
    }

    private CloudEnrollment readCloudEnrollment(ServiceParam param) throws NGFWApplicationException {
        EntityList<CloudEnrollment> enrollmentsList = managementEntityService.getAll(CloudEnrollment.class, param);
        Collection<CloudEnrollment> enrollments = enrollmentsList.getEntities();
        // Zero or several enrollments make Guava throw IllegalStateException with this message,
        // and nothing is deleted.
        Preconditions.checkState(enrollments.size() == 1,
                "One CloudEnrollment is expected to be present in the system.");
        return enrollments.iterator().next();
    }

    private void deleteCloudEnrollment(String uuid, ServiceParam param) throws NGFWApplicationException {
        managementEntityService.delete(CloudEnrollment.class, uuid, param);
    }

    private void updateCloudServicesToDefaultState() throws NGFWApplicationException {
        // Classes are reset one at a time; an exception on one stops the loop and leaves the
        // remaining classes unchanged.
        for (Class<? extends CloudService> cloudServiceClass : CloudServicesClasses.getCloudServiceSubClasses()) {
            LOGGER.info("Updating '{}' cloud service to the default state.", cloudServiceClass.getSimpleName());
            updateToDefaultState(cloudServiceClass, serviceParam);
        }
    }

    private <T extends CloudService> void updateToDefaultState(Class<T> entityClass, ServiceParam serviceParam)
            throws NGFWApplicationException {
        // Read-modify-write: the current entity is fetched, reset in memory by toDefaultState, and
        // only then persisted by update.
        T entity = CloudServiceProvider.getCloudService(managementEntityService, entityClass, serviceParam);
        entity.toDefaultState();
        managementEntityService.update(entityClass, entity, serviceParam);
    }

    private static final Logger LOGGER = LoggerFactory.getLogger("cloudServicesLogger");

    /**
     * Internal request made as "system-user"; it is used only for resetting cloud services, not
     * for deleting the enrollment.
     */
    private final ServiceParam serviceParam = new ServiceParam()
            .userName("system-user")
            .requestSource(RepositoryParam.RequestSourceType.INTERNAL);

    private final ManagementEntityService managementEntityService;
    private final CloudServicesInfoRepository cloudServicesInfoRepository;
    private final SseConnector sseConnector;
}
