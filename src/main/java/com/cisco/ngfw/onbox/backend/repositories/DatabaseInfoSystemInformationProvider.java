/*
 * Loads the singleton DatabaseInfo record by a fixed UUID through DatabaseInfoRepository, acting
 * as an internal system user, and retries up to five times. A null result or an
 * ApplicationException starts the next attempt. Lock-related errors are logged. After five failed
 * attempts it returns null.
 */
package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.annotations.CacheableSystemInformation;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.models.DatabaseInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

@Component
@Profile(value={"production"})
@CacheableSystemInformation
public class DatabaseInfoSystemInformationProvider implements SystemInformationProvider<DatabaseInfo> {

    @Autowired
    DatabaseInfoRepository databaseInfoRepository;

    private static final Logger LOGGER = LoggerFactory.getLogger(DatabaseInfoSystemInformationProvider.class.getCanonicalName());

    @Override
    public DatabaseInfo getEntityObject() {
        RepositoryParam param = new RepositoryParam()
                .requestSource(RepositoryParam.RequestSourceType.INTERNAL)
                .userName("system-user");
        final int maxRetries = 5;
        for (int i = 0; i < maxRetries; ++i) {
            try {
                DatabaseInfo databaseInfo = databaseInfoRepository.getObjectByUuid(DatabaseInfo.class, "00000001-0000-0000-0000-000000000001", param);
                if (databaseInfo != null) {
                    return databaseInfo;
                }
            } catch (ApplicationException ae) {
                // Only lock error codes are logged; any other ApplicationException is dropped
                // without a log, and the loop still tries again.
                if (ae.contains("VAL.lockInvalidUnlock") ||
                    ae.contains("VAL.lockTimeout") ||
                    ae.contains("VAL.lockInvalidLock")) {
                    // On the last attempt, with i equal to 4, the message reads "Skipping" instead
                    // of "retrying".
                    LOGGER.info("Unable to acquire lock, " + (i < (maxRetries - 1) ? "retrying" : "Skipping"));
                }
            }
        }
        LOGGER.info("DatabaseInfo object is returned as null");
        return null;
    }

    @Override
    public Class<DatabaseInfo> providingType() {
        return DatabaseInfo.class;
    }

}
