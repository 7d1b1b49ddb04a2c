/*
 * Prepares identity realm entities before they are written. For LDAP realms it keeps or encrypts
 * the directory password, restores or encrypts each directory configuration's certificate, clears
 * the resolved IP when the hostname is already an address, and assigns a realm id on creation.
 * beforeDbWriteEvent drives all of this, reading the stored copy through the injected repository
 * and drawing new ids from the injected RealmIdManager. HA imports and deletions leave the entity
 * untouched, and realms that are not LDAPRealm pass through unchanged.
 */
package com.cisco.ngfw.onbox.backend.repositories.dbeventhandlers;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.HAImporterParam;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.util.RealmIdManager;
import com.cisco.ngfw.onbox.models.DirectoryConfiguration;
import com.cisco.ngfw.onbox.models.EncryptedString;
import com.cisco.ngfw.onbox.models.IdentityRealmBase;
import com.cisco.ngfw.onbox.models.LDAPRealm;
import com.cisco.ngfw.onbox.utils.ipaddress.IPAddress;
import com.cisco.ngfw.onbox.utils.security.EncryptionUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class RealmDbEventHandlerBase<T extends IdentityRealmBase> implements ConfigEntityDbEventHandler<T> {
    private static Logger logger = LoggerFactory.getLogger(RealmDbEventHandlerBase.class);

    @Autowired
    ConfigurationEntityRepository configurationEntityRepository;

    @Autowired
    RealmIdManager realmIdManager;

    /**
     * Delegates to RealmIdManager so every handler built on this base draws ids from one source;
     * it is called only for CREATE events on a realm that has no id yet.
     */
    protected int assignNextRealmId(RepositoryParam repositoryParam) {
        return realmIdManager.assignNextRealmId(repositoryParam);
    }

    @Override
    public void beforeDbWriteEvent(T   entity, DbEventParams dbEventParams,
                                   RepositoryParam repositoryParam) {
        logger.debug("Entering beforeDbWrite of RealmDbEventHandlerBase");

        LDAPRealm existingRealm = null;

        // Returns before any change, so during an HA import the password, certificates and realm
        // id are written exactly as received and nothing is encrypted a second time.
        if (repositoryParam instanceof HAImporterParam) {
            logger.info("Skipping re-encryption of realm fields due to HA import process");
            return;
        }

        // Both delete kinds return here, since a row being removed needs neither encryption nor a
        // new id.
        if (DbEventParams.DbEventType.DEL.equals(dbEventParams.getDbEventType()) ||
                DbEventParams.DbEventType.DEL_CONTAINED.equals(dbEventParams.getDbEventType())) {
            logger.debug("No need to transform object to be deleted");
            return;
        }

        if (LDAPRealm.class.isAssignableFrom(entity.getClass())) {
            LDAPRealm currentRealm = (LDAPRealm) entity;
            // The stored copy is looked up by uuid and may be null, as the checks below allow.
            // When it is null, the password branch falls through to encrypting the incoming value.
            existingRealm = getExistingLDAPRealm(entity.getUuid(), repositoryParam);



            // A masked password from a REST client or config import/export means the password is
            // unchanged, so the stored ciphertext is copied into a fresh EncryptedString rather
            // than encrypted again. Every other case, including a masked value from another source
            // or a realm with no stored copy, encrypts whatever string the entity currently
            // carries.
            if (currentRealm.getDirPassword().isMasked() && repositoryParam.isFromEitherOf(
                    new RepositoryParam.RequestSourceType[]{RepositoryParam.RequestSourceType.REST_CLIENT,
                    RepositoryParam.RequestSourceType.CONFIG_IMPORT_EXPORT}) && existingRealm != null) {
                logger.debug(
                        "Saving existing realm's password on to currently saved realm object, because " +
                                "there is no change");
                EncryptedString dirPass = new EncryptedString();
                dirPass.setEncryptedString(existingRealm.getDirPassword().getEncryptedString());
                currentRealm.setDirPassword(dirPass);
            } else {
                logger.debug("New password entered, encrypting and saving onto currently saved realm object");
                currentRealm.setDirPassword(
                        new EncryptedString(
                                EncryptionUtil.encrypt(currentRealm.getDirPassword().getEncryptedString()))
                );
            }

            for (DirectoryConfiguration dirConfig : currentRealm.getDirectoryConfigurations()) {
                // A certificate equal to nine asterisks marks it as unchanged. The stored
                // certificate is decrypted to plaintext here and then re-encrypted by the next
                // block, so the stored value round-trips. Each stored directory configuration is
                // applied in turn, so the last one's certificate is the one that remains.
                if (dirConfig.getEncryptionCert() != null && "*********".equals(dirConfig.getEncryptionCert().getCert())) {
                    logger.debug("No new certificate uploaded. Getting existing realm's certificate");
                    if (existingRealm == null) {
                        existingRealm = getExistingLDAPRealm(entity.getUuid(), repositoryParam);
                    }
                    if (existingRealm != null) {
                        for (DirectoryConfiguration existingDirConfig : existingRealm.getDirectoryConfigurations()) {
                            logger.debug(
                                    "Saving existing realms certificate onto the modified realm");
                            dirConfig.getEncryptionCert().setCert(new EncryptedString(EncryptionUtil.decrypt(existingDirConfig.getEncryptionCert().getCert().getEncryptedString())));
                        }
                    }
                }

                // Encrypts whatever plaintext the certificate now holds, whether newly uploaded or
                // just restored above. A missing certificate, cert or string is left untouched.
                if (dirConfig.getEncryptionCert() != null && dirConfig.getEncryptionCert().getCert() != null &&
                        dirConfig.getEncryptionCert().getCert().getEncryptedString() != null) {
                    dirConfig.getEncryptionCert().setCert(new EncryptedString(EncryptionUtil.encrypt(dirConfig.getEncryptionCert().getCert().getEncryptedString())));
                }

                // A hostname that is already a literal IP needs no resolution, so any previously
                // resolved address is cleared.
                if (IPAddress.isLegalIPAddress(dirConfig.getHostname())) {
                    logger.debug("hostname is a valid ip address, setting the resolvedIP to null");
                    dirConfig.setResolvedIP(null);
                }

            }

            final DbEventParams.DbEventType dbEvent = dbEventParams.getDbEventType();
            // Ids are assigned only on CREATE and only when absent, so an id supplied by the
            // caller is kept and updates never renumber a realm.
            if (dbEvent == DbEventParams.DbEventType.CREATE && ((LDAPRealm) entity).getRealmId() == null) {
                ((LDAPRealm)entity).setRealmId(assignNextRealmId(repositoryParam));
            }
        }
        logger.debug("Exiting beforeDbWrite of RealmDbEventHandlerBase");
    }

    private LDAPRealm getExistingLDAPRealm(String uuid, RepositoryParam repositoryParam) {
        return configurationEntityRepository.getObjectByUuid(LDAPRealm.class, uuid,
                repositoryParam );
    }
}
