/*
 * Keeps RADIUS server secrets encrypted when a source is saved, and refreshes dependent AAA state
 * after a source is edited. Before a write, an HA import is passed through as is. On an edit, a
 * masked secret from a client request is replaced with the stored ciphertext, and any other secret
 * is encrypted. On a create, a non-null secret is encrypted. After an edit, every AAA setting
 * whose RADIUS group lists this source gets its group's status map reinitialized, and SSH settings
 * are reloaded and pushed through the syncer.
 */
package com.cisco.ngfw.onbox.backend.repositories.dbeventhandlers;

import com.cisco.ngfw.onbox.backend.repositories.EntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.HAImporterParam;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.services.AAAIdentitySourceStatusManager;
import com.cisco.ngfw.onbox.backend.services.NGFWSyncerResolver;
import com.cisco.ngfw.onbox.cache.NGFWCache;
import com.cisco.ngfw.onbox.models.AAASetting;
import com.cisco.ngfw.onbox.models.EncryptedString;
import com.cisco.ngfw.onbox.models.RadiusIdentitySource;
import com.cisco.ngfw.onbox.models.RadiusIdentitySourceGroup;
import com.cisco.ngfw.onbox.models.auth.IdentitySourceProtocolType;
import com.cisco.ngfw.onbox.utils.security.EncryptionUtil;

import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class RadiusIdentitySourceDbEventHandler extends ConfigEntityDbEventHandlerBase<RadiusIdentitySource> {
    @Autowired
    NGFWCache ngfwCache;

    @Autowired
    AAAIdentitySourceStatusManager aaaIdentitySourceStatusManager;

    @Autowired
    EntityRepository entityRepository;

    @Autowired
    NGFWSyncerResolver ngfwSyncerResolver;

    private static Logger logger = LoggerFactory.getLogger(
            RadiusIdentitySourceDbEventHandler.class);

    public void afterDbReadEvent(Collection<RadiusIdentitySource> entities, DbEventParams dbEventParams, RepositoryParam repositoryParam) {

    }

    @Override
    public void beforeDbWriteEvent(RadiusIdentitySource entity, DbEventParams dbEventParams, RepositoryParam repositoryParam) {
        // Imported entities are written as they arrive, so their secret is not encrypted a second
        // time.
        if ((Object) repositoryParam instanceof HAImporterParam) {
            logger.info("Skipping re-encryption of Secret because of HA Import");
            return;
        }
        RadiusIdentitySource radiusIdentitySource = entity;
        if (DbEventParams.DbEventType.EDIT.equals(dbEventParams.getDbEventType())
            && radiusIdentitySource.getServerSecretKey() != null) {
            // A masked secret from a client request carries no new value, so the ciphertext
            // already stored is copied into a fresh EncryptedString rather than encrypting the
            // mask.
            if (radiusIdentitySource.getServerSecretKey().isMasked() && repositoryParam.isFromClientRequest()) {
                // Both the stored copy and its secret are dereferenced, so an edit here needs an
                // existing source with a secret.
                RadiusIdentitySource sourceInDb = entityRepository.getObjectByUuid(RadiusIdentitySource.class, entity.getUuid(),
                        repositoryParam);
                EncryptedString secretKey = new EncryptedString();
                secretKey.setEncryptedString(sourceInDb.getServerSecretKey().getEncryptedString());
                radiusIdentitySource.setServerSecretKey(secretKey);
            } else {
                // Here the incoming value is plaintext held in the encrypted-string slot,
                // including masked values that did not come from a client request; it is encrypted
                // so that only ciphertext is stored.
                radiusIdentitySource.setServerSecretKey(new EncryptedString(
                        EncryptionUtil.encrypt(radiusIdentitySource.getServerSecretKey().getEncryptedString())));
            }
        }
        // In case entity is being created and value of secret is not null.
        else if (DbEventParams.DbEventType.CREATE.equals(dbEventParams.getDbEventType())
                && radiusIdentitySource.getServerSecretKey() != null) {
            // A null secret is left unchanged on both create and edit, and other event types get
            // no encryption.
            radiusIdentitySource.setServerSecretKey(new EncryptedString(
                    EncryptionUtil.encrypt(radiusIdentitySource.getServerSecretKey().getEncryptedString())));
        }
    }

    @Override
    public void afterDbWriteEvent(RadiusIdentitySource entity, DbEventParams dbEventParams, RepositoryParam repositoryParam) {
        // Two reference levels load each setting's group and that group's sources, which the uuid
        // comparison below needs.
        repositoryParam = repositoryParam.numRefLevels(2);
        Collection<AAASetting> aaaSettings = entityRepository.getAllObjects(AAASetting.class, repositoryParam);
        // All settings are fetched on every write, but only edits act on them.
        if (dbEventParams.getDbEventType().equals(DbEventParams.DbEventType.EDIT)) {
            for (AAASetting aaaSetting : aaaSettings) {
                if (aaaSetting.getIdentitySourceGroup() instanceof RadiusIdentitySourceGroup) {
                    RadiusIdentitySourceGroup radiusIdentitySourceGroup =
                            (RadiusIdentitySourceGroup) aaaSetting.getIdentitySourceGroup();
                    for (RadiusIdentitySource radiusIdentitySource:
                            radiusIdentitySourceGroup.getRadiusIdentitySources()) {
                        // Matching is by uuid, so a source listed twice in one group reinitializes
                        // that group twice.
                        if (radiusIdentitySource.getUuid().equals(entity.getUuid())) {
                            aaaIdentitySourceStatusManager.initializeIdentitySourceStatusMap(radiusIdentitySourceGroup);
                            // For SSH settings, the group is fetched again by uuid and set on the
                            // setting, so the syncer receives the group as it now stands.
                            if (IdentitySourceProtocolType.SSH.equals(aaaSetting.getProtocolType())) {
                                aaaSetting.setIdentitySourceGroup(entityRepository.getObjectByUuid(
                                        RadiusIdentitySourceGroup.class, aaaSetting.getIdentitySourceGroup().getUuid(), repositoryParam));
                                ngfwSyncerResolver.update(AAASetting.class, aaaSetting);
                            }
                        }
                    }
                }
            }
        }
    }
}
