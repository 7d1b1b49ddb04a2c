/*
 * Handles PUT on a cloud service so that a scheduled enabling job is reported as accepted rather
 * than as an error. When the update fails with an NGFWResourceException whose embedded exception
 * has a CloudServiceEnablingJobScheduled cause, the response becomes 202 Accepted and carries the
 * cloud service held by that exception. Any other failure is rethrown unchanged.
 */
package com.cisco.ngfw.onbox.rest.resources;

import com.cisco.ngfw.onbox.exceptions.CloudServiceEnablingJobScheduled;
import com.cisco.ngfw.onbox.models.cloudservices.CloudService;
import com.cisco.ngfw.onbox.rest.models.NGFWResourceException;

import java.util.Optional;

import org.restlet.data.Status;
import org.restlet.representation.Representation;
import org.restlet.resource.ResourceException;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class OnEnrollmentCloudServiceResource<T extends CloudService> extends ManagementEntityUpdateOnlyResource<T> {

    @Override
    protected Representation put(Representation representation) throws ResourceException {
        try {
            return super.put(representation);
        } catch (NGFWResourceException ex) {
            // An empty Optional means no scheduled-job cause was found, and the original exception
            // is rethrown as it was.
            return extractJobScheduledException(ex)
                    .map(this::toAcceptedResponse)
                    .orElseThrow(() -> ex);
        }
    }


    private Representation toAcceptedResponse(CloudServiceEnablingJobScheduled ex) {
        setStatus(Status.SUCCESS_ACCEPTED);
        // getEntityClass ties the service taken from the exception to this resource's type
        // parameter T.
        T cloudService = ex.getCloudService(getEntityClass());
        return toResponse(cloudService);
    }

    private static Optional<CloudServiceEnablingJobScheduled> extractJobScheduledException(NGFWResourceException ex) {
        Throwable embeddedException = ex.getEmbeddedException();
        // Only the direct cause of the embedded exception is checked; a
        // CloudServiceEnablingJobScheduled that is the embedded exception itself, or is nested
        // deeper, is not matched.
        return Optional.ofNullable(embeddedException)
                .map(Throwable::getCause)
                .filter(CloudServiceEnablingJobScheduled.class::isInstance)
                .map(CloudServiceEnablingJobScheduled.class::cast);
    }
}
