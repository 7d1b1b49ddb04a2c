/*
 * Ensures that at least one SecurityIntelligenceFeedsInfo object exists in the management store,
 * and creates an empty one when none is found. The check is by count only, so no fixed identifier
 * is set and any existing object, however many there are, is enough.
 */
package com.cisco.ngfw.onbox.bootstrap;

import com.cisco.ngfw.onbox.backend.repositories.EntityList;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.services.ManagementEntityService;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.SecurityIntelligenceFeedsInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@BootstrapComponent(name = "SecurityIntelligenceFeedsInfoBootstrap", description = "Setting up Security Intelligence Feeds")
public class SecurityIntelligenceFeedsInfoBootstrap extends EntityBootstrap {
    private static final Logger LOGGER = LoggerFactory.getLogger(SecurityIntelligenceFeedsInfoBootstrap.class);
    @Autowired
    private ManagementEntityService managementEntityService;

    @Override
    public void bootstrapEntities(boolean deltaBootstrap) throws NGFWApplicationException {
        // initializing service params
        final ServiceParam serviceParam = new ServiceParam().userName("").requestSource(RepositoryParam.RequestSourceType.INTERNAL);
        EntityList<SecurityIntelligenceFeedsInfo> siLastUpdateList = managementEntityService.getAll(SecurityIntelligenceFeedsInfo.class, serviceParam);
        // 1 > count holds only for a count of zero; a count of 2, for example, takes the else
        // branch, and nothing is created or removed.
        if (1 > siLastUpdateList.getCount()) {
            LOGGER.info("Creating a Security Intelligence Feeds Info object.");
            SecurityIntelligenceFeedsInfo securityIntelligenceFeedsInfo = new SecurityIntelligenceFeedsInfo();
            managementEntityService.create(SecurityIntelligenceFeedsInfo.class, securityIntelligenceFeedsInfo, serviceParam);
            // The object is logged after create returns; what its string form shows depends on
            // SecurityIntelligenceFeedsInfo.
            LOGGER.info("Created Security Intelligence Feeds Info Object " + securityIntelligenceFeedsInfo);
        } else {
            LOGGER.info("There is already a Security Intelligence Feeds Info Object.");
        }
    }
}
