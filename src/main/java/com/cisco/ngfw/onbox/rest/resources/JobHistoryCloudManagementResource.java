/*
 * Serves cloud enrollment job history under the JobHistoryCloudManagement model. Reads fetch
 * CloudEnrollmentJobHistory entries through ManagementEntityService and copy their fields into new
 * JobHistoryCloudManagement objects. Deletes go straight to ManagementEntityRepository for
 * CloudEnrollmentJobHistory. No JobHistoryCloudManagement is stored; every read builds fresh
 * objects from the enrollment entries.
 */
package com.cisco.ngfw.onbox.rest.resources;

import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.repositories.ManagementEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.services.ManagementEntityService;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.cloudmanagement.JobHistoryCloudManagement;
import com.cisco.ngfw.onbox.models.cloudservices.CloudEnrollmentJobHistory;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class JobHistoryCloudManagementResource extends ManagementEntityDeleteOnlyResource<JobHistoryCloudManagement> {
    /**
     * Used only by deleteEntity, which skips the service layer that the reads go through.
     */
    @Autowired
    private ManagementEntityRepository managementEntityRepository;

    @Autowired
    private ManagementEntityService managementEntityService;

    protected EntityList<JobHistoryCloudManagement> getEntities(Class<JobHistoryCloudManagement> entityClass,
                                                                Collection<String> sortBy, Long skip, Long limit,
                                                                ServiceParam serviceParam)
            throws NGFWApplicationException {
        // Sort, skip and limit are passed to the enrollment query as they are. Each entry maps to
        // exactly one converted object, so the count and index list copied below still match the
        // converted entities.
        EntityList<CloudEnrollmentJobHistory> enrollments =
                managementEntityService.getAll(CloudEnrollmentJobHistory.class, sortBy, skip, limit, serviceParam);
        EntityList<JobHistoryCloudManagement> cloudManagementEntities = new EntityList<>();
        cloudManagementEntities.setCount(enrollments.getCount());
        cloudManagementEntities.setIndexList(enrollments.getIndexList());
        cloudManagementEntities.setEntities(convertToOldEntities(enrollments));
        return cloudManagementEntities;
    }

    @Override
    protected JobHistoryCloudManagement getEntity(Class<JobHistoryCloudManagement> entityClass, String uuid,
                                                  ServiceParam serviceParam) throws NGFWApplicationException {
        CloudEnrollmentJobHistory enrollment = getEnrollmentHistoryItem(uuid, serviceParam);
        // A missing enrollment is returned as null rather than an empty converted object.
        if (enrollment == null) {
            return null;
        } else {
            return toCloudManagement(enrollment);
        }
    }

    protected void deleteEntity(Class<JobHistoryCloudManagement> entityClass, String uuid, ServiceParam serviceParam)
            throws NGFWApplicationException {
        // Casts serviceParam to RepositoryParam, so the object passed in must also be a
        // RepositoryParam, or a ClassCastException is thrown before anything is deleted.
        managementEntityRepository.delete(CloudEnrollmentJobHistory.class, uuid, (RepositoryParam) serviceParam);
    }

    private List<JobHistoryCloudManagement> convertToOldEntities(EntityList<CloudEnrollmentJobHistory> enrollments) {
        // The output keeps the enrollment list's order, so any sort applied by getAll carries
        // over.
        return enrollments.getEntities().stream()
                .map(JobHistoryCloudManagementResource::toCloudManagement)
                .collect(Collectors.toList());
    }

    private CloudEnrollmentJobHistory getEnrollmentHistoryItem(String uuid, ServiceParam serviceParam)
            throws NGFWApplicationException {
        return managementEntityService.getObjectByUuid(CloudEnrollmentJobHistory.class, uuid, serviceParam);
    }

    /**
     * Copies ten fields, including uuid and version, so the result has the same identity and
     * version as the enrollment entry; fields not set here keep the JobHistoryCloudManagement
     * defaults.
     */
    private static JobHistoryCloudManagement toCloudManagement(CloudEnrollmentJobHistory cloudEnrollment) {
        JobHistoryCloudManagement cloudManagement = new JobHistoryCloudManagement();
        cloudManagement.setVersion(cloudEnrollment.getVersion());
        cloudManagement.setJobName(cloudEnrollment.getJobName());
        cloudManagement.setJobDescription(cloudEnrollment.getJobDescription());
        cloudManagement.setUser(cloudEnrollment.getUser());
        cloudManagement.setStartDateTime(cloudEnrollment.getStartDateTime());
        cloudManagement.setEndDateTime(cloudEnrollment.getEndDateTime());
        cloudManagement.setStatus(cloudEnrollment.getStatus());
        cloudManagement.setStatusMessage(cloudEnrollment.getStatusMessage());
        cloudManagement.setScheduleUuid(cloudEnrollment.getScheduleUuid());
        cloudManagement.setUuid(cloudEnrollment.getUuid());
        return cloudManagement;
    }
}
