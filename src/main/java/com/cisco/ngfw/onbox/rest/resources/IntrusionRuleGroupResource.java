/*
 * Serves REST list, read, update, create and delete of intrusion rule groups by passing each
 * request to the shared configuration entity service. Each handler first runs the Snort 3
 * validator's toggle check against the cache, so the service is reached only when that check
 * returns without throwing. Every service call passes IntrusionRuleGroup.class rather than the
 * entityClass argument, and results are returned unchanged, with no links added.
 */
package com.cisco.ngfw.onbox.rest.resources;

import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.services.ConfigurationEntityService;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.backend.validators.IntrusionPolicyValidatorSnort3;
import com.cisco.ngfw.onbox.cache.NGFWCache;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionRuleGroup;

import java.util.Collection;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * REST handler for <code>IntrusionRuleGroup</code>. This class is used to configure intrusion rule group(s).
 *
 */
@Component
public class IntrusionRuleGroupResource extends ConfigEntityResource<IntrusionRuleGroup> {

    /**
     * Performs all reads and writes; every handler delegates to it.
     */
    private final ConfigurationEntityService configurationEntityService;
    /**
     * Read only by the toggle check at the start of each handler.
     */
    private final NGFWCache ngfwCache;

    /**
     * Spring injects both dependencies once at construction, so the fields are final and never
     * null after a successful build.
     */
    @Autowired
    public IntrusionRuleGroupResource(ConfigurationEntityService configurationEntityService, NGFWCache ngfwCache){
        this.configurationEntityService = configurationEntityService;
        this.ngfwCache = ngfwCache;
    }

    @Override
    protected EntityList<IntrusionRuleGroup> getEntities(Class<IntrusionRuleGroup> entityClass, Collection<String> sortBy, Long skip, Long limit, ServiceParam serviceParam) throws NGFWApplicationException {
        // Every operation first refuses to run while the Snort version toggle is in progress.
        IntrusionPolicyValidatorSnort3.throwExceptionIfToggleInProgress(ngfwCache);
        // IntrusionRuleGroup.class is passed directly instead of the entityClass argument.
        return configurationEntityService.getAll(IntrusionRuleGroup.class, sortBy, skip, limit, serviceParam);
    }

    @Override
    protected IntrusionRuleGroup getEntity(
            Class<IntrusionRuleGroup> entityClass, String uuid,
            ServiceParam serviceParam) throws NGFWApplicationException
    {
        // The check runs before the lookup, so a read during a toggle fails even for an existing
        // uuid.
        IntrusionPolicyValidatorSnort3.throwExceptionIfToggleInProgress(ngfwCache);
        // Casts the untyped service result; the service must return an IntrusionRuleGroup for this
        // uuid.
        return configurationEntityService.getObjectByUuid(IntrusionRuleGroup.class, uuid, serviceParam);
    }

    @Override
    protected IntrusionRuleGroup updateEntity(
            Class<IntrusionRuleGroup> entityClass, IntrusionRuleGroup object,
            ServiceParam serviceParam) throws NGFWApplicationException
    {
        IntrusionPolicyValidatorSnort3.throwExceptionIfToggleInProgress(ngfwCache);
        // The updated group is returned as the service gives it; unlike the intrusion policy
        // handler, no rules or ruleGroups links are set.
        return configurationEntityService.update(IntrusionRuleGroup.class, object, serviceParam);
    }

    @Override
    protected IntrusionRuleGroup createEntity(
            Class<IntrusionRuleGroup> entityClass, IntrusionRuleGroup object,
            ServiceParam serviceParam) throws NGFWApplicationException
    {
        IntrusionPolicyValidatorSnort3.throwExceptionIfToggleInProgress(ngfwCache);
        // Whatever the service returns for the new group is sent back directly.
        return configurationEntityService.create(IntrusionRuleGroup.class, object, serviceParam);
    }


    /**
     * Deletion is checked against the toggle state like the other operations before removing the
     * group.
     */
    protected void deleteEntity(
            Class<IntrusionRuleGroup> entityClass, String uuid, ServiceParam serviceParam)
            throws NGFWApplicationException
    {
        IntrusionPolicyValidatorSnort3.throwExceptionIfToggleInProgress(ngfwCache);
        configurationEntityService.delete(IntrusionRuleGroup.class, uuid, serviceParam);
    }

}
