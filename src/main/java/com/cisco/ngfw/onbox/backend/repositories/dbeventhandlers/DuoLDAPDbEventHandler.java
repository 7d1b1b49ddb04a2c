/*
 * This handler prepares the Duo LDAP identity source's secret key before it is stored. HA imports
 * and deletes pass through untouched. For other writes, it loads the stored copy by UUID. If that
 * copy exists, the incoming key is masked, and the request came from a REST client or from config
 * import/export, the stored encrypted value is carried over. In every other case the incoming
 * value is encrypted with EncryptionUtil.
 */
package com.cisco.ngfw.onbox.backend.repositories.dbeventhandlers;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.HAImporterParam;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.models.DuoLDAPIdentitySource;
import com.cisco.ngfw.onbox.models.EncryptedString;
import com.cisco.ngfw.onbox.utils.security.EncryptionUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DuoLDAPDbEventHandler implements ConfigEntityDbEventHandler<DuoLDAPIdentitySource> {

    @Autowired
    ConfigurationEntityRepository configurationEntityRepository;

    private static Logger logger = LoggerFactory.getLogger(DuoLDAPDbEventHandler.class);

    @Override
    public void beforeDbWriteEvent(DuoLDAPIdentitySource duoLDAPIdentitySource, DbEventParams dbEventParams,
            RepositoryParam repositoryParam) {
        logger.debug("Entering beforeDbWrite of DuoLDAPDbEventHandler");

        // HA import data is written as it arrives, so its key is not encrypted a second time.
        if (repositoryParam instanceof HAImporterParam) {
            logger.info("Skipping re-encryption of realm fields due to HA import process");
            return;
        }

        if (DbEventParams.DbEventType.DEL.equals(dbEventParams.getDbEventType())
                || DbEventParams.DbEventType.DEL_CONTAINED.equals(dbEventParams.getDbEventType())) {
            logger.debug("No need to transform DuoLDAP object to be deleted");
            return;
        }

        // The lookup uses the caller's repositoryParam. It returns null on a create, which sends
        // the key to encryption below.
        DuoLDAPIdentitySource existingDuoLDAP = configurationEntityRepository
                .getObjectByUuid(DuoLDAPIdentitySource.class, duoLDAPIdentitySource.getUuid(),
                        repositoryParam);
        // A masked key from these sources means no change was made, as the log line states, so the
        // stored ciphertext is reused. getSecretKey() must be non-null here.
        if (existingDuoLDAP != null && duoLDAPIdentitySource.getSecretKey().isMasked()
                && repositoryParam.isFromEitherOf(RepositoryParam.RequestSourceType.REST_CLIENT,
                        RepositoryParam.RequestSourceType.CONFIG_IMPORT_EXPORT)) {
            logger.debug(
                    "Saving existing DuoLDAP's password on to currently saved DuoLDAP object, because there is no change");
            // A new EncryptedString is built so the entity does not hold the stored object's key
            // instance.
            EncryptedString dirPass = new EncryptedString();
            dirPass.setEncryptedString(existingDuoLDAP.getSecretKey().getEncryptedString());
            duoLDAPIdentitySource.setSecretKey(dirPass);
        } else {
            logger.debug(
                    "New password entered, encrypting and saving onto currently saved DuoLDAP object");    
            // This branch covers creates, unmasked keys, and masked keys from any other request
            // source.
            duoLDAPIdentitySource.setSecretKey(new EncryptedString(EncryptionUtil.encrypt(
                    duoLDAPIdentitySource.getSecretKey().getEncryptedString())));
        }

        logger.debug("Exiting beforeDbWrite of DuoLDAPDbEventHandler");
    }

}
