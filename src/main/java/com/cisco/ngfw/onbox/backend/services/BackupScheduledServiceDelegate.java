/*
 * Prepares the encryption key of a scheduled backup before the create or update service call runs.
 * Create encrypts a supplied key in place or removes an empty one. Update does the same, but when
 * the incoming key is masked it keeps the stored key, read from the job execution repository by
 * the backup's UUID.
 */
package com.cisco.ngfw.onbox.backend.services;

import com.cisco.ngfw.onbox.backend.repositories.JobExecutionRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;
import com.cisco.ngfw.onbox.models.BackupScheduled;
import com.cisco.ngfw.onbox.models.EncryptedString;
import com.cisco.ngfw.onbox.utils.security.EncryptionUtil;

import javax.validation.constraints.NotNull;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

/**
 * Service delegate for BackupScheduled
 */

@Component
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class BackupScheduledServiceDelegate implements EntityServiceDelegate<BackupScheduled> {

    @Autowired
    private JobExecutionRepository jobExecutionRepository;

    @Override
    public BackupScheduled create(@NotNull Class<BackupScheduled> entityClass, @NotNull BackupScheduled object,
        @NotNull ServiceParam serviceParam, NgfwCallable<BackupScheduled> entityService) throws NGFWApplicationException {

        EncryptedString encryptKey = object.getEncryptionKey();
        // An empty key is dropped rather than encrypted, so the scheduled backup is saved with no
        // key.
        if (encryptKey != null) {
            if (StringUtils.isEmpty(encryptKey.getEncryptedString())) {
                object.setEncryptionKey(null);
            } else {
                String eStr = EncryptionUtil.encrypt(encryptKey.getEncryptedString());
                encryptKey.setEncryptedString(eStr);
            }
        }
        return entityService.call();
    }

    @Override
    public BackupScheduled update(@NotNull Class<BackupScheduled> entityClass, @NotNull BackupScheduled object,
        @NotNull ServiceParam serviceParam, NgfwCallable<BackupScheduled> entityService) throws NGFWApplicationException {

        EncryptedString encryptKey = object.getEncryptionKey();
        // A missing key is passed through untouched. The three branches below cover empty, masked
        // and new plain-text keys, in that order of precedence.
        if (encryptKey != null) {
            if (StringUtils.isEmpty(encryptKey.getEncryptedString())) {
                object.setEncryptionKey(null);
            } else if (encryptKey.isMasked()) {
                //If the UI passes the key as masked, we will replace with the original one.
                BackupScheduled objInDb = jobExecutionRepository.getObjectByUuid(BackupScheduled.class,
                                                                                 object.getUuid(), (RepositoryParam) serviceParam);
                object.setEncryptionKey(objInDb.getEncryptionKey());

            } else {
                // Any other non-empty key is new plain text and is encrypted in place, as on
                // create.
                String eStr = EncryptionUtil.encrypt(encryptKey.getEncryptedString());
                encryptKey.setEncryptedString(eStr);
            }
        }
        return entityService.call();
    }

}
