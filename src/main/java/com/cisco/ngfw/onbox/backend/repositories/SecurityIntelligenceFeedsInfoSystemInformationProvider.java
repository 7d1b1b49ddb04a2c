/*
 * In the production profile, supplies the SecurityIntelligenceFeedsInfo entry for system
 * information by reading the stored entries through ManagementEntityRepository and handing back
 * the first one. When nothing is stored the result is null, so callers must handle a missing
 * value.
 */
package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.annotations.CacheableSystemInformation;
import com.cisco.ngfw.onbox.models.SecurityIntelligenceFeedsInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

/**
 * This class gets latest SecurityIntelligenceFeedsInfo object from database
 */
@Component
@Profile("production")
@CacheableSystemInformation
public class SecurityIntelligenceFeedsInfoSystemInformationProvider implements SystemInformationProvider<SecurityIntelligenceFeedsInfo> {

    @Autowired
    protected ManagementEntityRepository managementEntityRepository;
    private static final Logger LOGGER = LoggerFactory.getLogger(SecurityIntelligenceFeedsInfoSystemInformationProvider.class.getCanonicalName());


    @Override
    public SecurityIntelligenceFeedsInfo getEntityObject() {

        // The read is tagged as an internal request under the system-user name rather than any
        // caller's identity.
        RepositoryParam param = new RepositoryParam().requestSource(RepositoryParam.RequestSourceType.INTERNAL).
                userName("system-user");
        EntityList<SecurityIntelligenceFeedsInfo> siLastUpdateList =
                managementEntityRepository.getAll(SecurityIntelligenceFeedsInfo.class, null, null, null, param);

        SecurityIntelligenceFeedsInfo securityIntelligenceFeedsInfo = null;
        // A null list and a zero count both fall to the else branch. Otherwise only the first
        // entity from the iterator is used, and any further entries are ignored.
        if (null != siLastUpdateList && 0 < siLastUpdateList.getCount()) {
            LOGGER.info("Updating the Security Intelligence Feeds Info Object to System Information.");
            securityIntelligenceFeedsInfo = siLastUpdateList.getEntities().iterator().next();
        } else {
            LOGGER.info("SecurityIntelligenceFeedsInfo object is returned as null");
        }
        return securityIntelligenceFeedsInfo;
    }

    @Override
    public Class<SecurityIntelligenceFeedsInfo> providingType() {
        return SecurityIntelligenceFeedsInfo.class;
    }
}
