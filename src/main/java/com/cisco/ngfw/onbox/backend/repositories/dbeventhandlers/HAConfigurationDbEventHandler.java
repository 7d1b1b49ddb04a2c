/*
 * Encrypts the HA shared key before an HA configuration is written. On edit, a masked key from a
 * REST client or from config import/export is replaced by the stored ciphertext, and any other
 * non-empty key is encrypted. On create, a key equal to the literal mask string is rejected, and
 * any other non-empty key is encrypted. A null or empty key is left as it is, and other event
 * types are ignored.
 */
package com.cisco.ngfw.onbox.backend.repositories.dbeventhandlers;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.models.EncryptedString;
import com.cisco.ngfw.onbox.models.ha.HAConfiguration;
import com.cisco.ngfw.onbox.utils.security.EncryptionUtil;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class HAConfigurationDbEventHandler<T extends HAConfiguration> implements ConfigEntityDbEventHandler<T> {

    @Autowired
    ConfigurationEntityRepository configurationEntityRepository;

    @Override
    public void beforeDbWriteEvent(T entity, DbEventParams dbEventParams, RepositoryParam repositoryParam) {

        // Both blocks require a non-null, non-empty key, so an empty key skips encryption
        // entirely.
        if (DbEventParams.DbEventType.EDIT.equals(dbEventParams.getDbEventType()) &&
                entity.getSharedKey() != null && !entity.getSharedKey().getEncryptedString().isEmpty()) {
            if (entity.getSharedKey().isMasked() &&
                    repositoryParam.isFromEitherOf(RepositoryParam.RequestSourceType.REST_CLIENT,
                            RepositoryParam.RequestSourceType.CONFIG_IMPORT_EXPORT)) {
                HAConfiguration existingHAConfig = configurationEntityRepository
                        .getObjectByUuid(HAConfiguration.class, entity.getUuid(), new RepositoryParam());
                // A masked key cannot stand in for a key that was never stored, so this case
                // throws VAL.cannotUpdateNullKey.
                if (existingHAConfig.getSharedKey() == null ||
                        existingHAConfig.getSharedKey().getEncryptedString().isEmpty()) {
                    throw new ApplicationException("VAL.cannotUpdateNullKey");
                }
                entity.setSharedKey(new EncryptedString(existingHAConfig.getSharedKey().getEncryptedString()));
            } else {
                entity.setSharedKey(new EncryptedString(EncryptionUtil.encrypt(entity.getSharedKey().getEncryptedString())));
            }
        }

        if (DbEventParams.DbEventType.CREATE.equals(dbEventParams.getDbEventType()) &&
                entity.getSharedKey() != null && !entity.getSharedKey().getEncryptedString().isEmpty()) {
            // This is an exact match against the nine-asterisk mask. On create there is no stored
            // key to restore it from.
            if (entity.getSharedKey().getEncryptedString().equals("*********")) {
                throw new ApplicationException("VAL.cannotCreateWithMask");
            }
            entity.setSharedKey(new EncryptedString(EncryptionUtil.encrypt(entity.getSharedKey().getEncryptedString())));
        }
    }
}
