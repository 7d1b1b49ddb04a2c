/*
 * In the production profile, reads the SnortVersion configuration object by its fixed UUID, trying
 * up to five times. The result is null if every attempt throws or finds nothing.
 */
package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.models.SnortVersion;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

@Component
@Profile("production")
public class SnortVersionSystemInformationProvider implements SystemInformationProvider<SnortVersion>{
    @Autowired
    ConfigurationEntityRepository configurationEntityRepository;
    private static final Logger LOGGER = LoggerFactory.getLogger(SRUVersionSystemInformationProvider.class.getCanonicalName());

    @Override
    public SnortVersion getEntityObject() {
        RepositoryParam param = new RepositoryParam().requestSource(RepositoryParam.RequestSourceType.INTERNAL).userName("system-user");
        SnortVersion snortVersion = null;
        int maxRetries = 5;
        // Each pass either breaks on a non-null result or tries again at once, with no pause
        // between attempts.
        for(int i = 0; i < maxRetries; i++) {
            try {
                snortVersion = configurationEntityRepository.getObjectByUuid(SnortVersion.class, "00000003-0000-0000-0000-000000000003", param);
                if (snortVersion != null) {
                    break;
                }
            } catch (ApplicationException ae) {
                // Only the three lock error keys produce a log line; any other
                // ApplicationException ends the pass quietly and the loop goes on. On the last
                // pass, where i is 4, the message says Skipping.
                if (ae.contains("VAL.lockInvalidUnlock") || ae.contains("VAL.lockTimeout") || ae.contains("VAL.lockInvalidLock")) {
                    LOGGER.info("Unable to acquire lock, " + (i < (maxRetries -1) ? "retrying" : "Skipping"));
                }
            }
        }
        if (snortVersion == null) {
            LOGGER.info("Snort Version object is returned as null");
        }
        return snortVersion;
    }

    @Override
    public Class<SnortVersion> providingType() {
        return SnortVersion.class;
    }
}
