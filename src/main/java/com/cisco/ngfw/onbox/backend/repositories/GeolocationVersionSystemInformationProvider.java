/*
 * Production source of the GeolocationVersion. It reads the object with a fixed uuid from the
 * configuration repository as an internal system-user request. It makes up to five attempts and
 * returns null if none of them yields an object.
 */
package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.models.GeolocationVersion;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

/**
 * Fetches the {@link GeolocationVersion} object from the configuration repository.
 */
@Component
@Profile("production")
public class GeolocationVersionSystemInformationProvider implements SystemInformationProvider<GeolocationVersion> {
    @Autowired
    ConfigurationEntityRepository configurationEntityRepository;

    private static final Logger LOGGER = LoggerFactory.getLogger(GeolocationVersionSystemInformationProvider.class.getCanonicalName());

    @Override
    public GeolocationVersion getEntityObject() {
        RepositoryParam param = new RepositoryParam().requestSource(RepositoryParam.RequestSourceType.INTERNAL)
                .userName("system-user");

        // Retry a few times when the object is missing or the lock cannot be acquired.
        final int maxTries = 5;
        // A null result or any ApplicationException leads to the next attempt. Only lock errors
        // (invalid unlock, timeout, invalid lock) are logged, and other errors retry silently.
        // There is no pause between attempts.
        for (int i = 0; i < maxTries; i++) {
            try {
                GeolocationVersion geolocationVersion = configurationEntityRepository.getObjectByUuid(GeolocationVersion.class,
                        "e2822936-b3ff-11e5-b2b0-75809939b187", param);

                if (geolocationVersion != null) {
                    return geolocationVersion;
                }
            } catch (ApplicationException ae) {
                if (!(ae.contains("VAL.lockInvalidUnlock")
                        || ae.contains("VAL.lockTimeout")
                        || ae.contains("VAL.lockInvalidLock"))) {
                    continue;
                }

                // On the last attempt, when i is 4, the message says Skipping because no retry
                // follows.
                LOGGER.info("Unable to acquire lock, " + (i < maxTries - 1 ? "retrying" : "Skipping"));
            }
        }

        LOGGER.info("Geolocation object is returned as null");
        return null;
    }

    @Override
    public Class<GeolocationVersion> providingType() {
        return GeolocationVersion.class;
    }
}
