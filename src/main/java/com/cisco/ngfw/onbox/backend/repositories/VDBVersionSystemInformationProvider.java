/*
 * Production-profile provider that reads the single VDBVersion record by a fixed uuid through the
 * configuration repository as an internal request from system-user. The read is tried up to five
 * times, stopping at the first non-null result, and the record is published under the key
 * vdbVersion.
 */
package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.models.VDBVersion;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

/**
 * This class provides the method to read
 * vdbVersion information from Neo4j.
 *
 */
@Component
@Profile("production")
public class VDBVersionSystemInformationProvider implements SystemInformationProvider<VDBVersion>{
    @Autowired
    ConfigurationEntityRepository configurationEntityRepository;

    private static final Logger LOGGER = LoggerFactory.getLogger(VDBVersionSystemInformationProvider.class.getCanonicalName());

    /**
     * Reads system data from Neo4j.
     */
    @Override
    public VDBVersion getEntityObject() {
        VDBVersion vdbVersion = null;
        RepositoryParam repositoryParam = new RepositoryParam().requestSource(RepositoryParam.RequestSourceType.INTERNAL).userName("system-user");
        int numAttempts = 5;

        // We retry to acquire the lock 5 times before giving up.
        for(int i = 0; i < numAttempts; i++) {
            try {
                // May return null when the record does not exist yet.
                vdbVersion = configurationEntityRepository.getObjectByUuid(VDBVersion.class, "00000003-0000-0000-0000-000000000002", repositoryParam);

                if (vdbVersion != null) {
                    break;
                }
            } catch(ApplicationException ae){
                // Only the three lock error codes are logged; any other ApplicationException is
                // dropped without a log and the loop still moves on to the next attempt, just as a
                // null result does, while other exception types propagate.
                if(ae.contains("VAL.lockInvalidUnlock") || ae.contains("VAL.lockTimeout") || ae.contains("VAL.lockInvalidLock")){
                    LOGGER.info("Unable to acquire lock, " + (i < numAttempts - 1 ? "retrying" : "Skipping") );
                }
            }
        }

        // After five attempts that all failed or returned null, the caller receives null, with
        // only this info log to mark it.
        if(vdbVersion == null){
            LOGGER.info("VDBVersion object is returned as null");
        }

        return vdbVersion;
    }

    public String getKey() {
        return "vdbVersion";
    }

    public Class<VDBVersion> providingType() { return VDBVersion.class; }
}
