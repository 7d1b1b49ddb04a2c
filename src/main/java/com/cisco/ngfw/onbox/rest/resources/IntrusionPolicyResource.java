/*
 * Exposes intrusion policies over REST for list, fetch, create, update and delete. Each operation
 * first runs the Snort toggle check and fails while it throws. It then reads through the Snort 3
 * IntrusionPolicyService or writes through ConfigurationEntityService. Every policy returned is
 * passed to setLinksRefSnort3, which adds links to its intrusion rules and rule groups built from
 * the current request's base reference. Deletes return nothing, so they get no links.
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

/**
 * <p> REST handler for <code>IntrusionPolicy</code>. This class is used to configure intrusion policy.</p>
 */
public class IntrusionPolicyResource extends ConfigEntityResource<IntrusionPolicy> {

    /**
     * The qualifier picks the bean named intrusionPolicyServiceSnort3 when several
     * IntrusionPolicyService beans exist.
     */
    @Autowired
    @Qualifier("intrusionPolicyServiceSnort3")
    IntrusionPolicyService intrusionPolicyService;
    @Autowired
    ConfigurationEntityService configurationEntityService;
    @Autowired
    NGFWCache ngfwCache;

    @Override
    protected EntityList<IntrusionPolicy> getEntities(
            Class<IntrusionPolicy> entityClass, Collection<String> sortBy,
            Long skip, Long limit, ServiceParam serviceParam
    ) throws NGFWApplicationException {
        IntrusionPolicyValidatorSnort3.throwExceptionIfToggleInProgress(ngfwCache);
        EntityList<IntrusionPolicy> policyList = intrusionPolicyService.getAll(sortBy, skip, limit, serviceParam);
        // A null list is returned unchanged; otherwise the links for each policy are built with
        // that policy's own uuid appended after the base reference.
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
        // Passes no uuid, so the links hang directly off the request's base reference; a null
        // entity from the service comes back as null.
        return setLinksRefSnort3(entity, null, null);
    }

    @Override
    protected IntrusionPolicy updateEntity(Class<IntrusionPolicy> entityClass, IntrusionPolicy object,
                                           ServiceParam serviceParam) throws NGFWApplicationException
    {
        IntrusionPolicyValidatorSnort3.throwExceptionIfToggleInProgress(ngfwCache);
        IntrusionPolicy policy = configurationEntityService.update(entityClass, object, serviceParam);
        return setLinksRefSnort3(policy, null, null);
    }

    @Override
    protected IntrusionPolicy createEntity(Class<IntrusionPolicy> entityClass, IntrusionPolicy object,
                                           ServiceParam serviceParam) throws NGFWApplicationException
    {
        IntrusionPolicyValidatorSnort3.throwExceptionIfToggleInProgress(ngfwCache);
        IntrusionPolicy policy = configurationEntityService.create(entityClass, object, serviceParam);
        // The new policy's uuid is put into its links, as in the list case.
        return setLinksRefSnort3(policy, null, policy.getUuid());
    }

    protected void deleteEntity(Class<IntrusionPolicy> entityClass, String uuid, ServiceParam serviceParam)
            throws NGFWApplicationException
    {
        IntrusionPolicyValidatorSnort3.throwExceptionIfToggleInProgress(ngfwCache);
        configurationEntityService.delete(entityClass, uuid, serviceParam);
    }

    /**
     * Sets the rules and ruleGroups links on the policy and returns the same object. With base B
     * and no uuid the links are B/intrusionrules and B/intrusionrulegroups; with uuid U they are
     * B/U/intrusionrules and B/U/intrusionrulegroups.
     */
    protected IntrusionPolicy setLinksRefSnort3(IntrusionPolicy policy, Reference reqRef, String uuid) {
        if (policy == null) {
            return null;
        }
        if (reqRef == null) {
            // Every call in this class passes null, so the links come from the current request.
            reqRef = getRequest().getResourceRef();
        }
        LinksReference rulesLinksReference = new LinksReference();
        LinksReference ruleGroupsLinksReference = new LinksReference();
        String format;
        Object[] baseArgs;
        // The number of placeholders in the format matches baseArgs plus the one segment appended
        // below: two for the bare base, three when a uuid is given.
        if (uuid == null) {
            format = "%s/%s";
            baseArgs = new Object[]{reqRef.getBaseRef()};
        }
        else {
            format = "%s/%s/%s";
            baseArgs = new Object[]{reqRef.getBaseRef(), uuid};
        }
        // ArrayUtils.add returns a new, longer array and leaves baseArgs as it was, so the same
        // base arguments serve both links.
        rulesLinksReference.setLinks(new Links(String.format(format, ArrayUtils.add(baseArgs, "intrusionrules"))));
        ruleGroupsLinksReference.setLinks(new Links(String.format(format, ArrayUtils.add(baseArgs, "intrusionrulegroups"))));
        policy.setRules(rulesLinksReference);
        policy.setRuleGroups(ruleGroupsLinksReference);
        return policy;
    }

}
