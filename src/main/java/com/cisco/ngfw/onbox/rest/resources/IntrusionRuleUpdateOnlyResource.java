/*
 * REST resource for listing, reading and updating the rules of one Snort 3 intrusion policy, named
 * by the parentId attribute. Each handler first fails if the cache shows a toggle in progress,
 * then confirms the parent policy exists. A missing policy gives a 404, except in the single-rule
 * read, which returns null. List requests cap the page size and use the custom paginated response,
 * so the next link follows the rule count.
 */
package com.cisco.ngfw.onbox.rest.resources;

import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.services.IntrusionPolicyService;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.backend.validators.IntrusionPolicyValidatorSnort3;
import com.cisco.ngfw.onbox.cache.NGFWCache;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.IdEntity;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionRule;
import com.cisco.ngfw.onbox.rest.models.PaginatedRESTResponse;

import java.util.Collection;

import org.restlet.data.Reference;
import org.restlet.data.Status;
import org.restlet.resource.ResourceException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/** Rest resource class for reading and updating the intrusion rules of a policy.
 *
 */
public class IntrusionRuleUpdateOnlyResource extends ConfigEntityUpdateOnlyResource<IntrusionRule> {
    /**
     * Upper bound on a page of rules; larger requested limits are cut down to it.
     */
    private static final long MAX_PAGING_SIZE = 500L;
    @Autowired
    @Qualifier("intrusionPolicyServiceSnort3")
    IntrusionPolicyService intrusionPolicyServiceSnort3;

    @Autowired
    NGFWCache ngfwCache;

    /**
     * Runs the toggle check, then the policy lookup (404 if absent), then caps the limit and
     * fetches the rules; a null result from the service also becomes a 404.
     */
    protected EntityList<IntrusionRule> getEntities(Class<IntrusionRule> entityClass, Collection<String> sortBy, Long skip,
                                               Long limit, ServiceParam serviceParam) throws NGFWApplicationException {
        IntrusionPolicyValidatorSnort3.throwExceptionIfToggleInProgress(ngfwCache);
        String policyUuid = getPolicyIdOr404(getAttribute("parentId"), serviceParam);
        limit = getMaxLimitForClass(limit);
        EntityList<IntrusionRule> rulelist = intrusionPolicyServiceSnort3.getAllRules(policyUuid, sortBy, skip, limit, serviceParam);
        if (null == rulelist) {
            throw new ResourceException(Status.CLIENT_ERROR_NOT_FOUND);
        }
        return rulelist;
    }

    /**
     * Only lowers the limit: 800 becomes 500, while 200 stays 200.
     */
    protected Long getMaxLimitForClass(Long limit) {
        if(limit > MAX_PAGING_SIZE){
            limit = MAX_PAGING_SIZE;
        }
        return limit;
    }

    /**
     * Unlike the list and update paths, a missing parent policy yields null here instead of a
     * ResourceException.
     */
    @Override
    protected IntrusionRule getEntity(Class<IntrusionRule> entityClass, String uuid, ServiceParam serviceParam) throws NGFWApplicationException {
        IntrusionPolicyValidatorSnort3.throwExceptionIfToggleInProgress(ngfwCache);
        String policyUuid = getAttribute("parentId");
        if (intrusionPolicyServiceSnort3.getObjectByUuid(policyUuid, serviceParam) == null) {
            return null;
        }

        return intrusionPolicyServiceSnort3.getRule(policyUuid, uuid, serviceParam);
    }

    /**
     * The policy must exist before the rule update is handed to the service, whose result is
     * returned as the updated entity.
     */
    @Override
    protected IntrusionRule updateEntity(Class<IntrusionRule> entityClass, IntrusionRule object,
                                    ServiceParam serviceParam) throws NGFWApplicationException {
        IntrusionPolicyValidatorSnort3.throwExceptionIfToggleInProgress(ngfwCache);
        String policyUuid = getPolicyIdOr404(getAttribute("parentId"), serviceParam);
        return intrusionPolicyServiceSnort3.updateRule(policyUuid, object, serviceParam);
    }

    /**
     * Swaps in IntrusionRulePaginatedRESTResponse so list results use its paging rules.
     */
    protected PaginatedRESTResponse getPaginatedRESTResponse(Collection<? extends IdEntity> entities, Class<? extends IdEntity> entityType, Reference resourceReference, Long limit, Long offset, Long count, String filter, String sortCriteria) {
        return new IntrusionRulePaginatedRESTResponse(entities, entityType, resourceReference, limit, offset, count, filter, sortCriteria);
    }

    /**
     * Returns the given uuid unchanged when the policy exists, and otherwise throws a 404
     * ResourceException.
     */
    protected String getPolicyIdOr404(String policyUuid, ServiceParam serviceParam) {
        if (intrusionPolicyServiceSnort3.getObjectByUuid(policyUuid, serviceParam) == null) {
            throw new ResourceException(Status.CLIENT_ERROR_NOT_FOUND);
        }

        return policyUuid;
    }
}
