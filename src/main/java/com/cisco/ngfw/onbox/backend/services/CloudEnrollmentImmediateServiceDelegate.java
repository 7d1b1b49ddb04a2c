/*
 * Wraps creation of an immediate cloud enrollment entity. The entity service call runs first, and
 * once it returns, the "enrollmentSyncRequired" key in the shared cache is set to true. The
 * delegate receives the real creation as a callable, so it controls what happens around it and
 * returns that call's result unchanged.
 */
package com.cisco.ngfw.onbox.backend.services;

import com.cisco.ngfw.onbox.cache.NGFWCache;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.cloudservices.CloudEnrollmentImmediate;

import javax.validation.constraints.NotNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

/**
 * Updates cache when enrollment service called.
 */
@Component
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class CloudEnrollmentImmediateServiceDelegate implements EntityServiceDelegate<CloudEnrollmentImmediate> {

    @Autowired
    public CloudEnrollmentImmediateServiceDelegate(NGFWCache cache) {
        this.cache = cache;
    }

    @Override
    public CloudEnrollmentImmediate create(@NotNull Class<CloudEnrollmentImmediate> entityClass,
                                           @NotNull CloudEnrollmentImmediate object,
                                           @NotNull ServiceParam serviceParam,
                                           NgfwCallable<CloudEnrollmentImmediate> entityService)
            throws NGFWApplicationException {
        // The cache flag is set only after this call returns; if the call throws, the cache is
        // left untouched and the exception propagates to the caller.
        CloudEnrollmentImmediate result = entityService.call();
        markPostDeployEnrollmentSyncToSkip();

        return result;
    }

    /**
     * Marks post-deploy enrollment synchronization as skipped.
     */
    private void markPostDeployEnrollmentSyncToSkip() {
        LOGGER.info("Marking CloudEnrollment sync as skipped, since the CloudEnrollment job was scheduled.");
        // Writes the literal true on every successful create; repeated creates simply overwrite
        // the same key.
        cache.setKey("enrollmentSyncRequired", true);
    }

    private static final Logger LOGGER = LoggerFactory.getLogger("cloudServicesLogger");

    private final NGFWCache cache;
}
