package com.cisco.ngfw.onbox.rest.resources;

import com.cisco.ngfw.onbox.backend.services.JobHistoryEntityService;
import com.cisco.ngfw.onbox.models.BootstrapJobHistory;
import com.cisco.ngfw.onbox.rest.models.RESTResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Resource handler for bootstrap job history.
 *
 * @param <T> Type of resource, must extend BootstrapJobHistory.
 */
@Component
@Scope("prototype")
public class BootstrapJobHistoryResource<T extends BootstrapJobHistory> extends JobHistoryEntityResource<T> {

    @Autowired
    public BootstrapJobHistoryResource(final JobHistoryEntityService jobHistoryEntityService) {
        super(jobHistoryEntityService);
    }

    /**
     * Ensures the self link points at the bootstrap jobs path.
     * @param restResponse response whose self link is adjusted
     */
    @Override
    protected void fixSelfLink(final RESTResponse restResponse) {
        // The check keeps the rewrite from running twice: replace() changes every "/jobs", so
        // "/api/jobs/bootstrap" would otherwise become "/api/jobs/bootstrap/bootstrap". A self
        // link of "/api/jobs/5" becomes "/api/jobs/bootstrap/5".
        if (!restResponse.getLinks().getSelf().contains("/jobs/bootstrap")) {
            restResponse.getLinks().setSelf(restResponse.getLinks().getSelf().replace("/jobs", "/jobs/bootstrap"));
        }
    }

}
