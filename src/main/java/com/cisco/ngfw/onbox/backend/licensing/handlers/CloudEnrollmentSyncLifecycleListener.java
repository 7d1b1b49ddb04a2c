/*
 * Marks the post-deployment CloudEnrollment sync as already done whenever evaluation mode starts.
 * The constructor registers this listener with DefaultEvalLicenseManager at 100. onStartEvalMode
 * then stores true under CloudEnrollmentProcessor's synced key in the shared NGFWCache.
 * CloudEnrollmentProcessor only tests that key for null, so its next onDeploymentComplete skips
 * the whole connector sync.
 */
package com.cisco.ngfw.onbox.backend.licensing.handlers;

import com.cisco.ngfw.onbox.backend.repositories.CloudEnrollmentProcessor;
import com.cisco.ngfw.onbox.backend.services.DefaultEvalLicenseManager;
import com.cisco.ngfw.onbox.backend.services.EvalLicenseManagerLifecycleListener;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.cache.NGFWCache;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CloudEnrollmentSyncLifecycleListener implements EvalLicenseManagerLifecycleListener
{
    private static final Logger LOGGER = LoggerFactory.getLogger("cloudServicesLogger");

    private final NGFWCache cache;

    @Autowired
    public CloudEnrollmentSyncLifecycleListener(NGFWCache cache, DefaultEvalLicenseManager evalLicenseManager)
    {
        this.cache = cache;
        evalLicenseManager.addListener(100, this);
    }

    @Override
    public void onStartEvalMode(ServiceParam serviceParam)
    {
        markPostDeployEnrollmentSyncToSkip();
    }

    private void markPostDeployEnrollmentSyncToSkip()
    {
        LOGGER.info("Marking CloudEnrollment sync as skipped, since the EVAL mode started. "
                + "This may happen only on fresh install");
        // CloudEnrollmentProcessor treats any non-null value as done, so the value stored here
        // only has to be non-null.
        cache.setKey(CloudEnrollmentProcessor.CLOUD_ENROLLMENT_SYNCED_KEY, true);
    }
}
