/*
 * Keeps the CloudConfig entity and the Perl side in step with URL filtering license changes. The
 * constructor registers with EntitlementStateManager at 100. A successful request or release of a
 * URLFILTERING license calls updateCloudConfig with true or false. That method sets automatic
 * updates and unknown-cloud queries on the first stored CloudConfig, saves it, and posts the
 * matching enable or disable function name through PJBCommunicator with an empty body.
 */
package com.cisco.ngfw.onbox.backend.platform;

import com.cisco.ngfw.onbox.backend.pjb.PJBCommunicator;
import com.cisco.ngfw.onbox.backend.repositories.ManagementEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.services.EntitlementStateListener;
import com.cisco.ngfw.onbox.backend.services.EntitlementStateManager;
import com.cisco.ngfw.onbox.models.CloudConfig;
import com.cisco.ngfw.onbox.models.smartlicensing.License;
import com.cisco.ngfw.onbox.models.smartlicensing.LicenseType;

import java.util.Collection;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CloudConfigStateSync implements EntitlementStateListener
{
    private static final Logger LOGGER = LoggerFactory.getLogger("cloudServicesLogger");

    /**
     * These names are posted verbatim; enable must stay paired with true and disable with false in
     * the callers, or the entity and Perl state diverge.
     */
    private static final String ENABLE_CLOUD_CONFIG_FUNC = "SF::Cloud::Support::ngfwEnableCloudConfig";

    private static final String DISABLE_CLOUD_CONFIG_FUNC = "SF::Cloud::Support::ngfwDisableCloudConfig";

    private final PJBCommunicator pjbCommunicator;

    private final ManagementEntityRepository managementEntityRepository;

    @Autowired
    public CloudConfigStateSync(PJBCommunicator pjbCommunicator, ManagementEntityRepository managementEntityRepository,
            EntitlementStateManager entitlementStateManager)
    {
        this.pjbCommunicator = pjbCommunicator;
        this.managementEntityRepository = managementEntityRepository;
        entitlementStateManager.addListener(100, this);
    }

    @Override
    public void onRequestSuccess(License license)
    {
        // Only a license whose type is URLFILTERING triggers an update; every other event is
        // ignored.
        if (license.getType() != LicenseType.URLFILTERING)
            return;

        updateCloudConfig(ENABLE_CLOUD_CONFIG_FUNC, true);
    }

    @Override
    public void onReleaseSuccess(License license)
    {
        // Mirrors onRequestSuccess: only a released URLFILTERING license turns both CloudConfig
        // flags off and posts the disable function.
        if (license.getType() != LicenseType.URLFILTERING)
            return;

        updateCloudConfig(DISABLE_CLOUD_CONFIG_FUNC, false);
    }

    private void updateCloudConfig(String functionName, boolean value)
    {
        // One RepositoryParam serves both the read and the update. requestSource then tags it
        // REST_CLIENT for the write only.
        RepositoryParam<?> repositoryParam = new RepositoryParam<>();
        final Collection<CloudConfig> entities = managementEntityRepository.getAllObjects(CloudConfig.class,
                repositoryParam);
        // With no CloudConfig, neither the entity nor Perl is touched, so this path never updates
        // one side without the other.
        if (CollectionUtils.isEmpty(entities)) {
            LOGGER.warn("No cloud config entity found, ignoring to sync the status to Perl");
            return;
        }

        // Only the first entity of the collection is changed and saved; any further CloudConfig
        // objects keep their old flags. Which one is first depends on the order getAllObjects
        // returns.
        entities.stream().findFirst().ifPresent(c -> {
            c.setEnableAutomaticUpdates(value);
            c.setQueryCloudUnknown(value);
            managementEntityRepository.update(CloudConfig.class, c, repositoryParam.requestSource(RepositoryParam.RequestSourceType.REST_CLIENT));
        });
        // Posted only after the update call; an exception thrown by update stops the method before
        // Perl is notified.
        pjbCommunicator.post(functionName, "");
        LOGGER.info("Synced Cloud config state to perl");
    }
}
