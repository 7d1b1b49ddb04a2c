/*
 * Accepts a POST that applies an IntrusionGroupRuleUpdate to the rule group named by the objId
 * path attribute, and answers 204 with no body. createEntity runs three guards in order, stamps
 * the path id onto the request object and hands it to OperationalEntityService.create.
 * getRESTResponse then sets 204 in place of the usual response.
 */
package com.cisco.ngfw.onbox.rest.resources;

import com.cisco.ngfw.onbox.backend.repositories.SnortRepository;
import com.cisco.ngfw.onbox.backend.services.OperationalEntityService;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.backend.validators.IntrusionPolicyValidatorSnort3;
import com.cisco.ngfw.onbox.cache.NGFWCache;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionGroupRuleUpdate;
import com.cisco.ngfw.onbox.rest.models.RESTResponse;

import org.restlet.data.Reference;
import org.restlet.data.Status;
import org.restlet.resource.ResourceException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Create-only REST handler that updates the rules of an intrusion rule group.
 */
@Component
public class IntrusionGroupRuleUpdateResource extends OperationalEntityCreateOnlyResource<IntrusionGroupRuleUpdate> {
    private final NGFWCache ngfwCache;
    private final OperationalEntityService operationalEntityService;
    private final SnortRepository snortRepository;

    @Autowired
    public IntrusionGroupRuleUpdateResource(NGFWCache ngfwCache, OperationalEntityService operationalEntityService, SnortRepository snortRepository) {
        this.ngfwCache = ngfwCache;
        this.operationalEntityService = operationalEntityService;
        this.snortRepository = snortRepository;
    }

    @Override
    protected IntrusionGroupRuleUpdate createEntity(
            Class<IntrusionGroupRuleUpdate> entityClass, IntrusionGroupRuleUpdate object, ServiceParam serviceParam
    ) throws NGFWApplicationException {
        // Runs before the Snort 3 check, so during a toggle the caller gets the toggle error and
        // the Snort version flag is not consulted.
        IntrusionPolicyValidatorSnort3.throwExceptionIfToggleInProgress(ngfwCache);
        // Rule import is only allowed when Snort 3 is enabled
        if(!snortRepository.isSnort3Enabled()) {
            // Answers 422 with the message for the given validation key; the empty array passes no
            // arguments to that message.
            throw new ResourceException(Status.CLIENT_ERROR_UNPROCESSABLE_ENTITY, new MessageData("VAL.CannotImportRuleFileInSnort2", new String[0]).getMessage());
        }
        String uuid = this.getAttribute("objId");
        // A missing objId gives 400 before anything is stored.
        if(uuid == null) {
            throw new ResourceException(Status.CLIENT_ERROR_BAD_REQUEST);
        }
        // The id from the URL replaces any uuid the client put in the body.
        object.setUuid(uuid);

        // The created result is not kept, so the response carries nothing from it.
        operationalEntityService.create(entityClass, object, serviceParam);
        //return null since post returns 204 NO_CONTENT
        return null;
    }

    @Override
    protected RESTResponse getRESTResponse(IntrusionGroupRuleUpdate object, Reference resourceRef) {
        // Sets 204 and supplies no response object, matching the null that createEntity returns.
        setStatus(Status.SUCCESS_NO_CONTENT);
        return null;
    }
}
