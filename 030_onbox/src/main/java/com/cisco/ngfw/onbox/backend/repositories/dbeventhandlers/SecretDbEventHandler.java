/*
 * Prepares Secret entities before they are written. On create, the submitted password string is
 * replaced by the output of EncryptionUtil.encrypt. On edit, it is either encrypted the same way
 * or, when the password is masked, replaced by the value already stored for that uuid. HA imports
 * bypass all of this.
 */
package com.cisco.ngfw.onbox.backend.repositories.dbeventhandlers;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.HAImporterParam;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.models.cli.Secret;
import com.cisco.ngfw.onbox.utils.security.EncryptionUtil;

import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SecretDbEventHandler extends ConfigEntityDbEventHandlerBase<Secret> {

    private static Logger logger = LoggerFactory.getLogger(SecretDbEventHandler.class);

    @Autowired
    ConfigurationEntityRepository configurationEntityRepository;

    /**
     * Reads need no handling here, and the loaded entities are left untouched.
     */
    public void afterDbReadEvent(Collection entities, DbEventParams dbEventParams, RepositoryParam repositoryParam) {
    }

    @Override
    public void beforeDbWriteEvent(Secret entity, DbEventParams dbEventParams, RepositoryParam repositoryParam) {

        //Skip re-encryption of secrets in case of HA import
        if ((Object) repositoryParam instanceof HAImporterParam) {
            // Returning before the super call also skips the base handler's pre-write work, so
            // imported secrets are stored exactly as received, with no second encryption.
            logger.info("Skipping re-encryption of Secret because of HA Import");
            return;
        }
        logger.debug("Entering beforeDbWrite of SecretDbEventHandler");
        super.beforeDbWriteEvent(entity, dbEventParams, repositoryParam);

        // Only CREATE and EDIT change the password; any other event type leaves the entity as the
        // base handler left it.
        DbEventParams.DbEventType dbEvent = dbEventParams.getDbEventType();
        if(dbEvent == DbEventParams.DbEventType.CREATE) {
            beforeCreateSecret(entity, repositoryParam);
        }
        else if(dbEvent == DbEventParams.DbEventType.EDIT) {
            beforeEditSecret(entity, repositoryParam);
        }
        logger.debug("Exiting beforeDbWrite of SecretDbEventHandler");
    }

    public void beforeCreateSecret(Secret entity, RepositoryParam repositoryParam) {
        // On create, getEncryptedString still holds the submitted value until this line overwrites
        // it with the encrypted form.
        entity.getPassword().setEncryptedString(EncryptionUtil.encrypt(entity.getPassword().getEncryptedString()));
    }

    /**
     * If password is masked, we retrieve the old password from DB.
     * If password is not masked it is a new password and needs to be encrypted
     */
    public void beforeEditSecret(Secret entity, RepositoryParam repositoryParam) {
        if (!entity.getPassword().isMasked()) {
            entity.getPassword().setEncryptedString(EncryptionUtil.encrypt(
                    entity.getPassword().getEncryptedString()));
        } else {
            // A masked password is only a placeholder, so the stored secret with the same uuid
            // supplies the value kept in the database, which is copied as is without encrypting
            // again.
            Secret secretFromDB = getSecretFromDB(entity.getUuid(), repositoryParam);
            entity.getPassword().setEncryptedString(secretFromDB.getPassword().getEncryptedString());
        }
    }

    private Secret getSecretFromDB(String entityUuid, RepositoryParam repositoryParam) {
        return (Secret) configurationEntityRepository.getObjectByUuid(Secret.class, entityUuid, repositoryParam);
    }
}
