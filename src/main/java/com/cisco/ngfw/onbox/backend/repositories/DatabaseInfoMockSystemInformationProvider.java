/*
 * Replaces the parent's repository lookup with a fixed object, so these profiles never touch the
 * database.
 */
package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.annotations.CacheableSystemInformation;
import com.cisco.ngfw.onbox.models.DatabaseInfo;

import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

/**
 * Supplies fixed DatabaseInfo test data for the non-production profiles.
 */
@Component
@Profile(value={"dev", "cloudmgr", "test"})
@CacheableSystemInformation
public class DatabaseInfoMockSystemInformationProvider extends
        DatabaseInfoSystemInformationProvider {

    @Override
    public DatabaseInfo getEntityObject() {
        // A new object on each call, with only the checksum set to "1" and no config DB version.
        DatabaseInfo info = new DatabaseInfo();
        info.setFirewallConfigChecksum("1");
        return info;
    }
    
}
