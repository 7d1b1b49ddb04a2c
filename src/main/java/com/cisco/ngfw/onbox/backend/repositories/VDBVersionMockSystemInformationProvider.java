/*
 * Supplies a fixed VDBVersion under the dev, cloudmgr and test profiles instead of reading the
 * repository, so callers always get the same constant version and date strings.
 */
package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.models.VDBVersion;

import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

@Component
@Profile({"dev", "cloudmgr", "test"})
public class VDBVersionMockSystemInformationProvider extends VDBVersionSystemInformationProvider {

    @Override
    public VDBVersion getEntityObject() {
        VDBVersion entity = new VDBVersion();
        entity.setVdbCurrentVersion("vdbversion");
        entity.setLastSuccessVDBDate("2017-09-22 14:37:01Z");
        return entity;
    }
}
