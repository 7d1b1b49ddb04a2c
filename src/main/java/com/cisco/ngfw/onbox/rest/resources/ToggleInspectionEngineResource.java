/*
 * Exposes the toggle-inspection-engine job on the generic job-execution resource, which receives
 * the job service through the constructor. Both read paths, listing and fetching one entity,
 * always fail with 405, so only the operations the base class provides otherwise remain usable.
 * Prototype scope makes Spring create a new instance for each lookup.
 */
package com.cisco.ngfw.onbox.rest.resources;

import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.services.JobExecutionService;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.models.sru.models.JobHistoryToggleInspectionEngine;
import com.cisco.ngfw.onbox.models.sru.models.ToggleInspectionEngine;

import java.util.Collection;

import org.restlet.data.Status;
import org.restlet.resource.ResourceException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope(value = "prototype")
public class ToggleInspectionEngineResource extends
        JobExecutionResource<ToggleInspectionEngine, JobHistoryToggleInspectionEngine> {

    /**
     * Constructor injection hands the job execution service to the base class, which holds it for
     * the job operations.
     */
    @Autowired
    public ToggleInspectionEngineResource(JobExecutionService jobExecutionService) {
        super(jobExecutionService);
    }

    /**
     * Listing toggle jobs through this resource always fails with 405, whatever the paging or
     * filter arguments.
     */
    protected EntityList<ToggleInspectionEngine> getEntities(Class<ToggleInspectionEngine> entityClass,
                                                             Collection<String> sortBy, Long skip, Long limit,
                                                             ServiceParam serviceParam) {
        throw new ResourceException(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED);
    }

    @Override
    protected ToggleInspectionEngine getEntity(Class<ToggleInspectionEngine> entityClass, String uuid,
                                               ServiceParam serviceParam){
        throw new ResourceException(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED);
    }
}
