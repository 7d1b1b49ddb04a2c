package com.cisco.ngfw.onbox.backend.services;

import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.repositories.PerformanceTierRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.smartlicensing.PerformanceTier;
import com.cisco.ngfw.onbox.utils.PlatformUtils;

import java.util.Collection;

import javax.validation.constraints.NotNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

/**
 * This service provides API for fetching the list of Performance Tiers on virtual platforms.
 */
@Component
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class PerformanceTierServiceDelegate implements EntityServiceDelegate<PerformanceTier> {

    private static final Logger LOGGER = LoggerFactory.getLogger(PerformanceTierServiceDelegate.class);
    private final PerformanceTierRepository performanceTierRepository;
    private final PlatformUtils platformUtils;

    @Autowired
    public PerformanceTierServiceDelegate(PerformanceTierRepository performanceTierRepository, PlatformUtils platformUtils) {
        this.performanceTierRepository = performanceTierRepository;
        this.platformUtils = platformUtils;
    }

    /**
     * Get the performance tiers.
     *
     * @param buildClazz Entity class
     * @param sortBy     Sort by
     * @param skip       Skip
     * @param limit      Limit
     * @param serviceParam     Service param
     * @param entityService the entity service
     * @return {@link EntityList} Entity list
     */
    public EntityList<PerformanceTier> getAll(@NotNull Class<PerformanceTier> buildClazz, Collection<String> sortBy, Long skip, Long limit, @NotNull ServiceParam serviceParam, NgfwCallable<EntityList<PerformanceTier>> entityService) throws NGFWApplicationException {
        // Tiers are listed only on virtual platforms. Any other platform gets VAL.invalidPlatform
        // instead of an empty list.
        if (platformUtils.isVirtualPlatform()) {
            // Reads come straight from the repository, so the passed callback is never invoked,
            // and the sort and paging arguments are handed on unchanged.
            return performanceTierRepository.getAll(buildClazz, sortBy, skip, limit, serviceParam);
        } else {
            LOGGER.info("Performance Tiers are only supported on vFTDs");
            // Thrown unchecked, so it is not wrapped in the declared NGFWApplicationException.
            throw new ApplicationException("VAL.invalidPlatform");
        }
    }
}
