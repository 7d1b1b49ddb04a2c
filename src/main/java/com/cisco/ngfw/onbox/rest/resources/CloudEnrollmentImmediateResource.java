/*
 * Creates cloud enrollment immediate jobs through JobExecutionService. It returns a serialized
 * copy of the created job with its CDO token masked, and the created object itself is left as it
 * is. Reads, updates and deletes fall to CloudServiceImmediateResource, which rejects them.
 */
package com.cisco.ngfw.onbox.rest.resources;

import com.cisco.ngfw.onbox.backend.services.JobExecutionService;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.cloudservices.CloudEnrollmentImmediate;
import com.cisco.ngfw.onbox.models.cloudservices.CloudEnrollmentJobHistory;

import org.apache.commons.lang3.SerializationUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class CloudEnrollmentImmediateResource
        extends CloudServiceImmediateResource<CloudEnrollmentImmediate, CloudEnrollmentJobHistory> {

    private final JobExecutionService jobExecutionService;

    @Autowired
    CloudEnrollmentImmediateResource(JobExecutionService jobExecutionService) {
        super(jobExecutionService);
        this.jobExecutionService = jobExecutionService;
    }

    @Override
    protected CloudEnrollmentImmediate createEntity(Class<CloudEnrollmentImmediate> entityClass,
                                                    CloudEnrollmentImmediate object,
                                                    ServiceParam serviceParam)
            throws NGFWApplicationException {
        CloudEnrollmentImmediate cloudEnrollmentImmediateCreated =
                jobExecutionService.create(entityClass, object, serviceParam);
        // Only the masked copy is returned to the REST layer.
        return cloneWithMaskedToken(cloudEnrollmentImmediateCreated);
    }

    private CloudEnrollmentImmediate cloneWithMaskedToken(CloudEnrollmentImmediate cloudEnrollmentImmediateCreated) {
        // SerializationUtils.clone makes a deep copy through Java serialization, so masking the
        // clone leaves the service's returned instance unchanged; this requires
        // CloudEnrollmentImmediate to be Serializable.
        CloudEnrollmentImmediate clone = SerializationUtils.clone(cloudEnrollmentImmediateCreated);
        clone.maskCdoToken();
        return clone;
    }
}
