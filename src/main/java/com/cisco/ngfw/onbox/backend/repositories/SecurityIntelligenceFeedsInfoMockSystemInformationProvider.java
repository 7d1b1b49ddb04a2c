/*
 * Replaces the production feeds-info provider in the dev, cloudmgr and test profiles. It returns
 * an object whose last-update date is the fixed text "lastupdate" instead of reading the
 * repository.
 */
package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.annotations.CacheableSystemInformation;
import com.cisco.ngfw.onbox.models.SecurityIntelligenceFeedsInfo;

import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

@Component
@Profile({"dev", "cloudmgr", "test"})
@CacheableSystemInformation
public class SecurityIntelligenceFeedsInfoMockSystemInformationProvider extends SecurityIntelligenceFeedsInfoSystemInformationProvider {

    @Override
    public SecurityIntelligenceFeedsInfo getEntityObject() {
        // A fresh object is built on each call; nothing is kept between calls.
        SecurityIntelligenceFeedsInfo securityIntelligenceFeedsInfo = new SecurityIntelligenceFeedsInfo();
        securityIntelligenceFeedsInfo.setLastFeedsUpdateDate("lastupdate");
        return securityIntelligenceFeedsInfo;
    }
}
