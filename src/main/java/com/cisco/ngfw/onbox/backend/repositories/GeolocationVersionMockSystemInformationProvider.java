/*
 * Replaces the production provider under the dev, cloudmgr and test profiles. Each call returns a
 * new GeolocationVersion with fixed version and last-success strings instead of reading the
 * configuration repository.
 */
package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.models.GeolocationVersion;

import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

/**
 * A mock system information provider used in test cases
 */
@Component
@Profile({"dev", "cloudmgr", "test"})
public class GeolocationVersionMockSystemInformationProvider extends GeolocationVersionSystemInformationProvider {
    @Override
    public GeolocationVersion getEntityObject() {
        GeolocationVersion geolocationVersion = new GeolocationVersion();
        geolocationVersion.setGeolocationDbVersion("geoversion");
        geolocationVersion.setLastSuccessGeolocationDate("2017-09-22 14:37:01Z");
        return geolocationVersion;
    }
}
