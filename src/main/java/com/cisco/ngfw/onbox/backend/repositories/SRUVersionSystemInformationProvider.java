/*
 * Under the production profile, loads the single SRUVersion configuration object by its fixed UUID
 * and exposes it under the key "sruVersion". The read is retried when it returns nothing or fails
 * with a lock error.
 */
package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.models.SRUVersion;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

@Component
@Profile("production")
public class SRUVersionSystemInformationProvider implements SystemInformationProvider<SRUVersion> {

    @Autowired
    ConfigurationEntityRepository configurationEntityRepository;

    private static final Logger LOGGER = LoggerFactory.getLogger(SRUVersionSystemInformationProvider.class.getCanonicalName());

    @Override
    public SRUVersion getEntityObject() {
        // The read runs as an internal request under the system-user name.
        RepositoryParam param = new RepositoryParam().requestSource(RepositoryParam.RequestSourceType.INTERNAL).userName("system-user");
        SRUVersion sruVersion;
        int maxRetries = 5;
        // Up to five attempts with no delay between them. A null result or any
        // ApplicationException uses up one attempt, and exceptions of other types propagate to the
        // caller.
        for (int i = 0; i < maxRetries; i++) {
            try {
                sruVersion = configurationEntityRepository.getObjectByUuid(SRUVersion.class,"00000003-0000-0000-0000-000000000001",param);
                if (sruVersion == null) {
                    continue;
                }
                LOGGER.info("SRUVersion is not null so returning the object " + sruVersion.toString());
                return sruVersion;
            } catch (ApplicationException ae) {
                // Only lock-related errors are logged. Other ApplicationExceptions are retried
                // without a message.
                if (ae.contains("VAL.lockInvalidUnlock") ||
                        ae.contains("VAL.lockTimeout") ||
                        ae.contains("VAL.lockInvalidLock")) {
                    LOGGER.info("Unable to acquire lock, " + (i < maxRetries - 1 ? "retrying" : "Skipping"));
                }
            }
        }
        LOGGER.info("SRUVersion object is returned as null");
        // Callers receive null after all five attempts fail.
        return null;
    }

    public String getKey() {
        return "sruVersion";
    }

    public Class<SRUVersion> providingType() {
        return SRUVersion.class;
    }
}
