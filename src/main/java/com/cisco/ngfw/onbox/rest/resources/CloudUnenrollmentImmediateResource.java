/*
 * Creates cloud unenrollment immediate jobs through JobExecutionService, while the parent
 * CloudServiceImmediateResource rejects reads, updates and deletes with method-not-allowed.
 */
package com.cisco.ngfw.onbox.rest.resources;

import com.cisco.ngfw.onbox.backend.services.JobExecutionService;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.cloudservices.CloudUnenrollmentImmediate;
import com.cisco.ngfw.onbox.models.cloudservices.CloudUnenrollmentJobHistory;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * {@link CloudServiceImmediateResource} to operate on CloudUnenrollment immediate call
 */
@Component
@Scope("prototype")
public class CloudUnenrollmentImmediateResource
        extends CloudServiceImmediateResource<CloudUnenrollmentImmediate,CloudUnenrollmentJobHistory> {

    private final JobExecutionService jobExecutionService;

    @Autowired
    CloudUnenrollmentImmediateResource(JobExecutionService jobExecutionService) {
        super(jobExecutionService);
        // The service is also handed to the parent, which handles the POST flow and sets the
        // accepted status around this createEntity.
        this.jobExecutionService = jobExecutionService;
    }

    @Override
    protected CloudUnenrollmentImmediate createEntity(Class<CloudUnenrollmentImmediate> entityClass,
                                                      CloudUnenrollmentImmediate object,
                                                      ServiceParam serviceParam)
            throws NGFWApplicationException {
        // The request body in object is discarded. A new default CloudUnenrollmentImmediate is
        // always submitted, so no client-supplied field reaches the job.
        return jobExecutionService.create(entityClass, new CloudUnenrollmentImmediate(), serviceParam);
    }
}
