package com.cisco.ngfw.onbox.backend.repositories.dbeventhandlers;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.models.cli.Secret;
import com.cisco.ngfw.onbox.utils.security.EncryptionUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SecretDbEventHandler implements ConfigEntityDbEventHandler<Secret> {
  private static Logger logger = LoggerFactory.getLogger(SecretDbEventHandler.class);

  @Autowired
  ConfigurationEntityRepository configurationEntityRepository;

  @Override
  public void beforeDbWriteEvent(Secret entity, DbEventParams dbEventParams,
                                 RepositoryParam repositoryParam) {

    // An HA import or export writes a password that is already encrypted, so encrypting it again
    // here would double-encrypt the stored value.
    if (repositoryParam != null
            && repositoryParam.getRequestSource() == RepositoryParam.RequestSourceType.HA_IMPORT_EXPORT) {
      logger.info("Skipping re-encryption of Secret because of HA Import");
      return;
    }

    logger.debug("Entering beforeDbWrite of SecretDbEventHandler");
    // Only CREATE and EDIT touch the password; any other event type passes through unchanged.
    DbEventParams.DbEventType dbEvent = dbEventParams.getDbEventType();

    if (dbEvent == DbEventParams.DbEventType.CREATE) {
      beforeCreateSecret(entity, repositoryParam);
    } else if (dbEvent == DbEventParams.DbEventType.EDIT) {
      beforeEditSecret(entity, repositoryParam);
    }

    logger.debug("Exiting beforeDbWrite of SecretDbEventHandler");
  }

  /**
   * Encrypt the password and overwrite the plain-text password with encrypted password.
   * @param entity Secret entity
   * @param repositoryParam Repository param
   */
  public void beforeCreateSecret(Secret entity, RepositoryParam repositoryParam) {
    // On arrival the field holds the plain text despite its name; it is replaced in place by the
    // ciphertext before the write.
    entity.getPassword().setEncryptedString(
            EncryptionUtil.encrypt(entity.getPassword().getEncryptedString()));
  }

  /**
   * Encrypt the password as in case of {@link #beforeCreateSecret(Secret, RepositoryParam)}.
   * However here it is important to check whether the password is actually modified or not.
   * If the password was not modified client just sends the masked string in place of password,
   * in that case just copy the EncryptedString of the DB Object into the received entity.
   * If the password was modified encrypt the string as in the case of create operation.
   * @param entity Secret entity
   * @param repositoryParam Repository param
   */
  public void beforeEditSecret(Secret entity, RepositoryParam repositoryParam) {
    // An unmasked value is a new plain-text password and is encrypted like a create.
    if (!entity.getPassword().isMasked()) {
      entity.getPassword().setEncryptedString(
              EncryptionUtil.encrypt(entity.getPassword().getEncryptedString()));
    } else {
      // Get current object from DB and copy the EncryptedString from db
      Secret secretFromDB = getSecretFromDB(entity.getUuid(), repositoryParam);
      // A masked value means the client left the password unchanged, so the stored ciphertext is
      // kept in place of the mask.
      entity.getPassword().setEncryptedString(
          secretFromDB.getPassword().getEncryptedString());
    }
  }

  /**
   * The result is cast to Secret with no null check, so an edit of a missing uuid fails in the
   * caller.
   */
  private Secret getSecretFromDB(String entityUuid, RepositoryParam repositoryParam) {
    return configurationEntityRepository.getObjectByUuid(Secret.class, entityUuid,
            repositoryParam);
  }
}
