/*
 * REST resource for the rule groups of one intrusion policy; the policy uuid comes from the
 * parentId request attribute. Each operation first runs the toggle check. It then confirms that
 * Snort3 is enabled and that the parent policy exists before delegating to the Snort3-qualified
 * policy service. Listing and updating answer 404 when that check fails.
 */
package com.cisco.ngfw.onbox.rest.resources;

import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.repositories.SnortRepository;
import com.cisco.ngfw.onbox.backend.repositories.filters.FilterCriteria;
import com.cisco.ngfw.onbox.backend.services.IntrusionPolicyService;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.backend.validators.IntrusionPolicyValidatorSnort3;
import com.cisco.ngfw.onbox.cache.NGFWCache;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionRuleGroup;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import org.restlet.data.Status;
import org.restlet.resource.ResourceException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class IntrusionPolicyGroupUpdateOnlyResource extends ConfigEntityUpdateOnlyResource<IntrusionRuleGroup> {

    /**
     * Header whose value decides whether listed groups have their references expanded.
     */
    private static final String REFERENCES_EXPANDED_HEADER = "References-Expanded";

    @Autowired
    @Qualifier("intrusionPolicyServiceSnort3")
    IntrusionPolicyService intrusionPolicyService;

    @Autowired
    NGFWCache ngfwCache;

    @Autowired
    SnortRepository snortRepository;

    @Override
    protected IntrusionRuleGroup updateEntity(Class<IntrusionRuleGroup> entityClass, IntrusionRuleGroup object, ServiceParam serviceParam) throws NGFWApplicationException {
        IntrusionPolicyValidatorSnort3.throwExceptionIfToggleInProgress(ngfwCache);
        String policyUuid = getPolicyIdOr404(getAttribute("parentId"), serviceParam);

        return intrusionPolicyService.updateRuleGroup(policyUuid, object, serviceParam);
    }

    protected EntityList<IntrusionRuleGroup> getEntities(Class<IntrusionRuleGroup> entityClass, Collection<String> sortBy, Long skip, Long limit, ServiceParam serviceParam) throws NGFWApplicationException {
        IntrusionPolicyValidatorSnort3.throwExceptionIfToggleInProgress(ngfwCache);
        String policyUuid = getPolicyIdOr404(getAttribute("parentId"), serviceParam);

        // Only the value true, in any letter case, enables expansion; a missing header gives null,
        // which Boolean.parseBoolean reads as false.
        boolean expandReferences = false;
        if (getRequest() != null) {
            //Add filter based on header value
            String expandReferencesValue = getRequest().getHeaders().getFirstValue(REFERENCES_EXPANDED_HEADER, true);
            expandReferences = Boolean.parseBoolean(expandReferencesValue);
        }

        if (expandReferences) {
            // Reuses the caller's filter list when there is one, otherwise starts a new list, then
            // stores it back so the service sees an expandreferences:true criterion alongside any
            // existing filters. This changes serviceParam for the rest of the request.
            List<FilterCriteria> filterCriteria = Optional.ofNullable(serviceParam.getFilterCriterias()).orElse(new ArrayList<>());
            filterCriteria.add(new FilterCriteria("expandreferences", "true", ":"));
            serviceParam.setFilterCriterias(filterCriteria);
        }

        EntityList<IntrusionRuleGroup> ruleGroupsList = intrusionPolicyService.getAllRuleGroups(policyUuid, sortBy, skip, limit, serviceParam);
        // The service returning null is reported as 404 rather than as an empty result.
        if (null == ruleGroupsList) {
            throw new ResourceException(Status.CLIENT_ERROR_NOT_FOUND);
        }

        return ruleGroupsList;
    }

    @Override
    protected IntrusionRuleGroup getEntity(Class<IntrusionRuleGroup> entityClass, String uuid, ServiceParam serviceParam) throws NGFWApplicationException {
        IntrusionPolicyValidatorSnort3.throwExceptionIfToggleInProgress(ngfwCache);
        String policyUuid = getAttribute("parentId");

        // Unlike the other operations, a missing policy or disabled Snort3 yields null here
        // instead of a 404, because getPolicyIdOr404 is not used.
        if (snortRepository.isSnort3Enabled() && intrusionPolicyService.getObjectByUuid(policyUuid, serviceParam) != null ) {
            return intrusionPolicyService.getRuleGroupByUuid(policyUuid, uuid, serviceParam);
        }
        return null;
    }

    /**
     * Returns the given uuid unchanged when Snort3 is enabled and the service finds the policy;
     * otherwise it throws a 404 ResourceException. The Snort3 check runs first, so the lookup is
     * skipped when Snort3 is off.
     */
    private String getPolicyIdOr404(String policyUuid, ServiceParam serviceParam) {
        if (snortRepository.isSnort3Enabled() && intrusionPolicyService.getObjectByUuid(policyUuid, serviceParam) != null ) {
            return policyUuid;
        }
        throw new ResourceException(Status.CLIENT_ERROR_NOT_FOUND);
    }
}
