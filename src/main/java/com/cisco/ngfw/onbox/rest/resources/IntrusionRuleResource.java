/*
 * Exposes intrusion rules through the ConfigEntityResource hooks. Every operation first calls
 * IntrusionPolicyValidatorSnort3.throwExceptionIfToggleInProgress with the shared NGFWCache. Reads
 * are handed to the superclass, and a listing has its page size capped first. Create, update and
 * delete also require snortRepository.isSnort3Enabled() and call ConfigurationEntityService
 * directly; without snort3 they throw UnsupportedOperationException.
 */
package com.cisco.ngfw.onbox.rest.resources;

import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.repositories.SnortRepository;
import com.cisco.ngfw.onbox.backend.services.ConfigurationEntityService;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.backend.validators.IntrusionPolicyValidatorSnort3;
import com.cisco.ngfw.onbox.cache.NGFWCache;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.sru.models.IntrusionRule;

import java.util.Collection;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class IntrusionRuleResource extends ConfigEntityResource<IntrusionRule> {

    private final ConfigurationEntityService configurationEntityService;
    private final SnortRepository snortRepository;
    private final NGFWCache ngfwCache;

    /**
     * Upper bound on how many rules a single getEntities call may return.
     */
    private static final long MAX_PAGING_SIZE = 500L;

    @Autowired
    public IntrusionRuleResource(ConfigurationEntityService configurationEntityService,
                                 SnortRepository snortRepository, NGFWCache ngfwCache) {
        this.configurationEntityService = configurationEntityService;
        this.snortRepository = snortRepository;
        this.ngfwCache = ngfwCache;
    }

    @Override
    protected EntityList<IntrusionRule> getEntities(Class<IntrusionRule> entityClass,
            Collection<String> sortBy, Long skip, Long limit, ServiceParam serviceParam)
            throws NGFWApplicationException {
        // The toggle check runs before the limit is touched, so while a toggle is in progress even
        // a listing fails.
        IntrusionPolicyValidatorSnort3.throwExceptionIfToggleInProgress(ngfwCache);
        // The caller's limit is rewritten here, before the superclass ever sees it.
        limit = getMaxLimitForClass(limit);
        return super.getEntities(entityClass, sortBy, skip, limit, serviceParam);
    }

    @Override
    protected IntrusionRule getEntity(Class<IntrusionRule> entityClass, String uuid,
            ServiceParam serviceParam) throws NGFWApplicationException {
        IntrusionPolicyValidatorSnort3.throwExceptionIfToggleInProgress(ngfwCache);
        return super.getEntity(IntrusionRule.class, uuid, serviceParam);
    }

    @Override
    protected IntrusionRule createEntity(Class<IntrusionRule> entityClass, IntrusionRule object,
            ServiceParam serviceParam) throws NGFWApplicationException {
        IntrusionPolicyValidatorSnort3.throwExceptionIfToggleInProgress(ngfwCache);
        // Only writes are refused with UnsupportedOperationException when snort3 is disabled;
        // getEntities and getEntity have no such check.
        if (!snortRepository.isSnort3Enabled()) {
            throw new UnsupportedOperationException();
        }
        // Skips the superclass create path and passes the rule straight to the service with the
        // IntrusionRule class.
        return configurationEntityService.create(IntrusionRule.class, object, serviceParam);
    }

    @Override
    protected IntrusionRule updateEntity(Class<IntrusionRule> entityClass, IntrusionRule object,
            ServiceParam serviceParam) throws NGFWApplicationException {
        IntrusionPolicyValidatorSnort3.throwExceptionIfToggleInProgress(ngfwCache);
        if (!snortRepository.isSnort3Enabled()) {
            throw new UnsupportedOperationException();
        }
        return configurationEntityService.update(IntrusionRule.class, object, serviceParam);
    }

    protected void deleteEntity(Class<IntrusionRule> entityClass, String uuid,
            ServiceParam serviceParam) throws NGFWApplicationException {
        IntrusionPolicyValidatorSnort3.throwExceptionIfToggleInProgress(ngfwCache);
        if (!snortRepository.isSnort3Enabled()) {
            throw new UnsupportedOperationException();
        }
        configurationEntityService.delete(entityClass, uuid, serviceParam);
    }

    /**
     * Example: a requested limit of 1000 becomes 500, while 200 or exactly 500 passes through
     * unchanged.
     */
    protected Long getMaxLimitForClass(Long limit) {
        // Caps the requested limit at the maximum paging size.
        if (limit > MAX_PAGING_SIZE) {
            limit = MAX_PAGING_SIZE;
        }
        return limit;
    }
}
