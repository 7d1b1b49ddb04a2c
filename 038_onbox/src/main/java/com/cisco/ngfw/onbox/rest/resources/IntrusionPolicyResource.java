/*
 * REST resource that lists, reads, creates, updates and deletes intrusion policies. Each operation
 * first calls the Snort3 validator's toggle check, which throws while a toggle is in progress, so
 * nothing is read or written during one. Reads go through the Snort3-qualified policy service,
 * while create, update and delete go through the generic configuration entity service. Each policy
 * returned passes through setLinksRefSnort3, which replaces its rules and ruleGroups fields with
 * link references built from the request URL.
 */
package com.cisco.ngfw.onbox.rest.resources;

import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.services.ConfigurationEntityService;
import com.cisco.ngfw.onbox.backend.services.IntrusionPolicyService;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.backend.validators.IntrusionPolicyValidatorSnort3;
import com.cisco.ngfw.onbox.cache.NGFWCache;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.meta.Links;
import com.cisco.ngfw.onbox.models.meta.LinksReference;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionPolicy;

import java.util.Collection;

import org.apache.commons.lang3.ArrayUtils;
import org.restlet.data.Reference;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

public class IntrusionPolicyResource extends ConfigEntityResource<IntrusionPolicy> {

    @Autowired
    @Qualifier("intrusionPolicyServiceSnort3")
    IntrusionPolicyService intrusionPolicyService;

    @Autowired
    ConfigurationEntityService configurationEntityService;

    @Autowired
    NGFWCache ngfwCache;

    protected EntityList<IntrusionPolicy> getEntities(Class<IntrusionPolicy> entityClass, Collection<String> sortBy, Long skip, Long limit, ServiceParam serviceParam) throws NGFWApplicationException {
        IntrusionPolicyValidatorSnort3.throwExceptionIfToggleInProgress(ngfwCache);
        EntityList<IntrusionPolicy> policyList = intrusionPolicyService.getAll(sortBy, skip, limit, serviceParam);

        // A null list is returned as is; otherwise each policy gets links that include its own
        // uuid.
        if (null != policyList) {
            for (IntrusionPolicy intrusionPolicy : policyList.getEntities()) {
                setLinksRefSnort3(intrusionPolicy, null, intrusionPolicy.getUuid());
            }
        }

        return policyList;
    }

    @Override
    protected IntrusionPolicy getEntity(Class<IntrusionPolicy> entityClass, String uuid, ServiceParam serviceParam)
            throws NGFWApplicationException {
        IntrusionPolicyValidatorSnort3.throwExceptionIfToggleInProgress(ngfwCache);
        IntrusionPolicy entity = intrusionPolicyService.getObjectByUuid(uuid, serviceParam);

        // With a null uuid, the links are appended straight to the request's base reference and no
        // uuid segment is added.
        return setLinksRefSnort3(entity, null, null);
    }

    @Override
    protected IntrusionPolicy updateEntity(Class<IntrusionPolicy> entityClass, IntrusionPolicy object, ServiceParam serviceParam)
            throws NGFWApplicationException {
        IntrusionPolicyValidatorSnort3.throwExceptionIfToggleInProgress(ngfwCache);
        IntrusionPolicy policy = (IntrusionPolicy)configurationEntityService.update(entityClass, object, serviceParam);

        return setLinksRefSnort3(policy, null, null);
    }

    @Override
    protected IntrusionPolicy createEntity(Class<IntrusionPolicy> entityClass, IntrusionPolicy object, ServiceParam serviceParam)
            throws NGFWApplicationException {
        IntrusionPolicyValidatorSnort3.throwExceptionIfToggleInProgress(ngfwCache);
        IntrusionPolicy policy = (IntrusionPolicy)configurationEntityService.create(entityClass, object, serviceParam);

        // Created policies get their new uuid in the links, unlike get and update.
        return setLinksRefSnort3(policy, null, policy.getUuid());
    }

    protected void deleteEntity(Class<IntrusionPolicy> entityClass, String uuid, ServiceParam serviceParam) throws
            NGFWApplicationException {
        IntrusionPolicyValidatorSnort3.throwExceptionIfToggleInProgress(ngfwCache);
        configurationEntityService.delete(entityClass, uuid, serviceParam);
    }

    /**
     * Returns null for a null policy; otherwise it sets rules and ruleGroups to link references
     * and returns the same instance. A null reqRef falls back to the current request's resource
     * reference.
     */
    protected IntrusionPolicy setLinksRefSnort3(IntrusionPolicy policy, Reference reqRef, String uuid) {
        if (policy == null)
            return null;

        if (reqRef == null)
            reqRef = getRequest().getResourceRef();

        LinksReference rulesLinksReference = new LinksReference();
        LinksReference ruleGroupsLinksReference = new LinksReference();
        String format;
        Object[] baseArgs;

        // The format always has one more %s than baseArgs, and the segment that ArrayUtils.add
        // appends fills it. Example: base B and uuid U give B/U/intrusionrules and
        // B/U/intrusionrulegroups; with no uuid, the result is B/intrusionrules.
        if (uuid == null) {
            format = "%s/%s";
            baseArgs = new Object[]{reqRef.getBaseRef()};
        }
        else {
            format = "%s/%s/%s";
            baseArgs = new Object[]{reqRef.getBaseRef(), uuid};
        }
        // ArrayUtils.add returns a new array, so baseArgs is still unchanged when it is reused for
        // the second link.
        rulesLinksReference.setLinks(new Links(String.format(format, ArrayUtils.add(baseArgs, "intrusionrules"))));
        ruleGroupsLinksReference.setLinks(new Links(String.format(format, ArrayUtils.add(baseArgs, "intrusionrulegroups"))));
        policy.setRules(rulesLinksReference);
        policy.setRuleGroups(ruleGroupsLinksReference);

        return policy;
    }
}
