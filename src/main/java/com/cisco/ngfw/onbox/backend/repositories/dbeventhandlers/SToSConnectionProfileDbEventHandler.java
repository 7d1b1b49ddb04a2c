/*
 * Prepares site-to-site VPN connection profiles before they are written to the repository, and
 * decrypts their keys after certain reads. Before a write that is not part of an HA import, it
 * fixes a sequence number in the range 1 to 65534. It then encrypts or carries over the profile's
 * three pre-shared keys and those of each remote backup peer, and defaults the connection type
 * when static VTI is enabled. A key equal to the mask "*********", sent on a non-create write from
 * a REST client or config import/export, means "keep what is stored". In that case the stored
 * ciphertext is loaded by UUID through the repository instead of encrypting the mask. Reads for
 * upgrade validation turn the profile-level keys back into plaintext in place.
 */
package com.cisco.ngfw.onbox.backend.repositories.dbeventhandlers;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.HAImporterParam;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.models.vpn.BackupPeer;
import com.cisco.ngfw.onbox.models.vpn.SToSConnectionProfile;
import com.cisco.ngfw.onbox.utils.security.EncryptionUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SToSConnectionProfileDbEventHandler
        implements ConfigEntityDbEventHandler<SToSConnectionProfile> {

    /**
     * Sequence numbers are valid only in the inclusive range MIN_SEQUENCE..MAX_SEQUENCE; a null or
     * out-of-range value on a profile is treated as unassigned and gets replaced.
     */
    public static final int MIN_SEQUENCE = 1;
    public static final int MAX_SEQUENCE = 65534;
    private static Logger logger = LoggerFactory.getLogger(SToSConnectionProfileDbEventHandler.class);
    private static final String USE_PREV_EXISTING_ENC_KEY_MSG = "use previously existing encrypted key";

    /**
     * Source of the stored copy of a profile (looked up by UUID) and of the full profile list used
     * to pick a free sequence number.
     */
    @Autowired
    ConfigurationEntityRepository configurationEntityRepository;

    /**
     * Steps run in a fixed order: sequence number, then the profile keys, then each backup peer's
     * keys, then connection type. The key setters replace plaintext with ciphertext on the entity,
     * so each must run exactly once per write.
     */
    @Override
    public void beforeDbWriteEvent(SToSConnectionProfile entity, DbEventParams dbEventParams, RepositoryParam repositoryParam) {
        // Returning here skips every step below, not only encryption, so the sequence number and
        // connection type are also kept exactly as imported.
        if ((Object) repositoryParam instanceof HAImporterParam) {
            logger.info("Skipping re-encryption of SToSConnectionProfile fields due to HA Import process");
            return;
        }

        logger.debug("entering beforeDbWriteEvent for SToSConnectionProfileDbEventHandler");
        processSequenceNumberBeforeWrite(entity, dbEventParams, repositoryParam);
        setIkev1Key(entity, repositoryParam, dbEventParams);
        setIkev2LocalKey(entity, repositoryParam, dbEventParams);
        setIkev2RemoteKey(entity, repositoryParam, dbEventParams);
        // Loaded with the caller's param and shared by the backup-peer and connection-type steps.
        // On CREATE no stored record is expected, so this may be null; getExistingBackupPeer
        // tolerates that.
        SToSConnectionProfile existingProfile = configurationEntityRepository.getObjectByUuid(
                SToSConnectionProfile.class, entity.getUuid(), repositoryParam);
        if ((entity.getRemoteBackupPeers() != null) && (!entity.getRemoteBackupPeers().isEmpty())) {
            // Each incoming backup peer is paired with the stored peer that has the same IP
            // address, so a masked key can be resolved to that peer's own stored ciphertext.
            for (BackupPeer backuppeer : entity.getRemoteBackupPeers()) {
                BackupPeer dbBackupPeer = getExistingBackupPeer(existingProfile, backuppeer);
                setBackupIkev1Key(existingProfile, backuppeer, repositoryParam, dbEventParams, dbBackupPeer);
                setBackupIkev2LocalKey(existingProfile, backuppeer, repositoryParam, dbEventParams, dbBackupPeer);
                setBackupIkev2RemoteKey(existingProfile, backuppeer, repositoryParam, dbEventParams, dbBackupPeer);
            }
        }
        setConnectionType(entity, existingProfile, dbEventParams);
        logger.debug("leaving beforeDbWriteEvent for SToSConnectionProfileDbEventHandler");
    }

    /**
     * Fills a missing connection type only when static VTI is enabled. On CREATE it becomes
     * BIDIRECTIONAL. On EDIT, if the stored type is null it also becomes BIDIRECTIONAL; if the
     * stored type is, say, BIDIRECTIONAL or any other value, that value is copied. A type sent by
     * the caller is never overridden, and other event types change nothing.
     */
    private void setConnectionType(SToSConnectionProfile entity, SToSConnectionProfile existingProfile, DbEventParams dbEventParams) {
        DbEventParams.DbEventType dbEventType = dbEventParams.getDbEventType();
        if (dbEventType == DbEventParams.DbEventType.CREATE) {
            if (entity.getStaticVTIEnabled() && (entity.getConnectionType() == null)) {
                entity.setConnectionType(SToSConnectionProfile.ConnectionType.BIDIRECTIONAL);
            }
        } else if(dbEventType == DbEventParams.DbEventType.EDIT) {
            if ((existingProfile.getConnectionType() == null) && entity.getStaticVTIEnabled()
                    && (entity.getConnectionType() == null)) {
                entity.setConnectionType(SToSConnectionProfile.ConnectionType.BIDIRECTIONAL);
            } else if (entity.getStaticVTIEnabled() && (entity.getConnectionType() == null)) {
                entity.setConnectionType(existingProfile.getConnectionType());
            }
        }
    }

    /**
     * CREATE always goes through assignSequenceNumber, which keeps a valid unused number the
     * caller supplied. EDIT and DEL reuse the stored number so a profile keeps its position, and
     * fall back to assigning one only when the stored record is missing or holds an invalid
     * number.
     */
    private void processSequenceNumberBeforeWrite(SToSConnectionProfile entity,
                                                  DbEventParams dbEventParams,
                                                  RepositoryParam repositoryParam) {
        DbEventParams.DbEventType dbEvent = dbEventParams.getDbEventType();
        if (dbEvent == DbEventParams.DbEventType.CREATE) {
            assignSequenceNumber(entity, repositoryParam);
        } else if (dbEvent == DbEventParams.DbEventType.EDIT ||
                   dbEvent == DbEventParams.DbEventType.DEL) {
            // A fresh param carrying only the user name and a reference depth of 0 is used for
            // this lookup instead of the caller's param.
            RepositoryParam param = new RepositoryParam()
                                            .userName(repositoryParam.getUserName())
                                            .numRefLevels(0);
            SToSConnectionProfile existingProfile = configurationEntityRepository.getObjectByUuid(
                                    SToSConnectionProfile.class, entity.getUuid(), param);
            // No stored record despite an EDIT or DEL: the error is logged and a number is chosen
            // as if this were a create.
            if (existingProfile == null) {
                logger.error("dbEvent type is {}, but existingProfile is null in DB, profile UUID is {}",
                            dbEvent, entity.getUuid());
                assignSequenceNumber(entity, repositoryParam);
            } else if (existingProfile.getSequenceNumber() == null ||
                existingProfile.getSequenceNumber().intValue() < MIN_SEQUENCE ||
                existingProfile.getSequenceNumber().intValue() > MAX_SEQUENCE)   {
                logger.error("dbEvent type is {}, but existingProfile has invalid sequenceNumber {}, profile UUID is {}",
                new Object[]{dbEvent, existingProfile.getSequenceNumber(), entity.getUuid()});
                assignSequenceNumber(entity, repositoryParam);
            } else {
                entity.setSequenceNumber(existingProfile.getSequenceNumber());
            }
        }
    }

    /**
     * Picks a sequence number for the entity from the numbers already used by stored profiles.
     * Example: stored numbers {1, 2, 5} give 6, one past the highest; the gaps 3 and 4 are not
     * reused. Only when MAX_SEQUENCE itself is taken does it scan upward from MIN_SEQUENCE for the
     * lowest free value. It throws when all 65534 values are in use.
     */
    private void assignSequenceNumber(SToSConnectionProfile entity,
                                      RepositoryParam entityRepoParam) {
        // We need to query DB for this request
        RepositoryParam param = new RepositoryParam()
                                    .userName(entityRepoParam.getUserName())
                                    .numRefLevels(0);
        Collection<SToSConnectionProfile> allProfileNodes =
            configurationEntityRepository.getAllObjectsOfType(SToSConnectionProfile.class, param);

        // True when the entity already carries an in-range number; such a number is kept if no
        // stored profile uses it.
        boolean alreadyHas = (entity.getSequenceNumber() != null &&
                              entity.getSequenceNumber().intValue() >= MIN_SEQUENCE &&
                              entity.getSequenceNumber().intValue() <= MAX_SEQUENCE);

        // With no stored profiles there is nothing to collide with, so an in-range number is kept
        // and any other value becomes MIN_SEQUENCE.
        if (allProfileNodes == null || allProfileNodes.isEmpty()) {
            if (!alreadyHas) {
                entity.setSequenceNumber(MIN_SEQUENCE);
            }
        } else {
            // Only in-range numbers count as used; stored profiles with null or out-of-range
            // numbers do not block any value.
            Set<Integer> seqsUsed = new HashSet<>(allProfileNodes.size());
            for (SToSConnectionProfile p : allProfileNodes) {
                Integer seq = p.getSequenceNumber();
                if (seq != null && seq.intValue() >= MIN_SEQUENCE && seq.intValue() <= MAX_SEQUENCE) {
                    seqsUsed.add(seq);
                }
            }

            if (alreadyHas && !seqsUsed.contains(entity.getSequenceNumber())) {
                // the already assigned sequence number is OK
                return;
            }

            List<Integer> seqList = new ArrayList(seqsUsed);
            Collections.sort(seqList);
            // An empty set, meaning every stored profile has an invalid number, skips this
            // shortcut. The scan below then assigns MIN_SEQUENCE.
            if (seqList.size() > 0 && seqList.get(seqList.size() - 1).intValue() < MAX_SEQUENCE) {
                entity.setSequenceNumber(seqList.get(seqList.size() - 1).intValue() + 1);
                return;
            }

            // no available sequence number at end of the sequence, we need to search the sequence
            for (int i = MIN_SEQUENCE; i <= MAX_SEQUENCE; i++) {
                Integer s = new Integer(i);
                if (!seqsUsed.contains(s)) {
                    entity.setSequenceNumber(s);
                    return;
                }
            }

            // if we come here, we ran out of available sequence number
            throw new IllegalStateException("All the valid sequence numbers have been used by all S2S connection-profile");
        }
    }

    /**
     * A null key means no key was supplied, and the field is left untouched. The mask on a
     * non-create write from REST or config import/export is swapped for the stored ciphertext.
     * Every other value is encrypted, including the mask on CREATE or from any other source, so
     * callers outside those two sources must pass plaintext.
     */
    private void setIkev1Key(SToSConnectionProfile entity, RepositoryParam repositoryParam, DbEventParams dbEventParams) {
        String password = entity.getIkev1PreSharedKey();
        if (password == null) {
            return;
        }

        DbEventParams.DbEventType dbEvent = dbEventParams.getDbEventType();
        if ((dbEvent != DbEventParams.DbEventType.CREATE) && "*********".equals(password)
                && repositoryParam.isFromEitherOf(RepositoryParam.RequestSourceType.REST_CLIENT, RepositoryParam.RequestSourceType.CONFIG_IMPORT_EXPORT)) {
            logger.debug(USE_PREV_EXISTING_ENC_KEY_MSG);
            // The stored ciphertext is copied as-is, so it is not encrypted a second time.
            SToSConnectionProfile existingProfile = configurationEntityRepository.getObjectByUuid(
                    SToSConnectionProfile.class, entity.getUuid(), repositoryParam);
            entity.setIkev1PreSharedKey(existingProfile.getIkev1PreSharedKey());
        } else {
            entity.setIkev1PreSharedKey(EncryptionUtil.encrypt(password));
        }
    }

    /**
     * Same rule as setIkev1Key, applied to the IKEv2 local pre-shared key.
     */
    private void setIkev2LocalKey(SToSConnectionProfile entity, RepositoryParam repositoryParam, DbEventParams dbEventParams) {
        String password = entity.getIkev2LocalPreSharedKey();
        if (password == null) {
            return;
        }

        DbEventParams.DbEventType dbEvent = dbEventParams.getDbEventType();
        if ((dbEvent != DbEventParams.DbEventType.CREATE) && "*********".equals(password)
                && repositoryParam.isFromEitherOf(RepositoryParam.RequestSourceType.REST_CLIENT, RepositoryParam.RequestSourceType.CONFIG_IMPORT_EXPORT)) {
            logger.debug(USE_PREV_EXISTING_ENC_KEY_MSG);

            SToSConnectionProfile existingProfile = configurationEntityRepository.getObjectByUuid(
                    SToSConnectionProfile.class, entity.getUuid(), repositoryParam);
            entity.setIkev2LocalPreSharedKey(existingProfile.getIkev2LocalPreSharedKey());
        } else {
            entity.setIkev2LocalPreSharedKey(EncryptionUtil.encrypt(password));
        }
    }

    /**
     * Same rule as setIkev1Key, applied to the IKEv2 remote peer pre-shared key.
     */
    private void setIkev2RemoteKey(SToSConnectionProfile entity, RepositoryParam repositoryParam,
            DbEventParams dbEventParams) {
        String password = entity.getIkev2RemotePeerPreSharedKey();
        if (password == null) {
            return;
        }

        DbEventParams.DbEventType dbEvent = dbEventParams.getDbEventType();
        if ((dbEvent != DbEventParams.DbEventType.CREATE) && "*********".equals(password)
                && repositoryParam.isFromEitherOf(RepositoryParam.RequestSourceType.REST_CLIENT, RepositoryParam.RequestSourceType.CONFIG_IMPORT_EXPORT)) {
            logger.debug(USE_PREV_EXISTING_ENC_KEY_MSG);
            SToSConnectionProfile existingProfile = configurationEntityRepository.getObjectByUuid(
                    SToSConnectionProfile.class, entity.getUuid(), repositoryParam);
            entity.setIkev2RemotePeerPreSharedKey(existingProfile.getIkev2RemotePeerPreSharedKey());
        } else {
            entity.setIkev2RemotePeerPreSharedKey(EncryptionUtil.encrypt(password));
        }
    }

    /**
     * Like setIkev1Key, but for one backup peer. A masked key resolves to the matching stored
     * peer's key and, failing that, to the stored profile's own IKEv1 key.
     */
    private void setBackupIkev1Key(SToSConnectionProfile existingProfile, BackupPeer backupPeer,
            RepositoryParam repositoryParam, DbEventParams dbEventParams, BackupPeer dbBackupPeer) {
        String password = backupPeer.getIkev1PreSharedKey();
        if (password == null) {
            return;
        }

        DbEventParams.DbEventType dbEvent = dbEventParams.getDbEventType();
        if ((dbEvent != DbEventParams.DbEventType.CREATE) && "*********".equals(password)
                && repositoryParam.isFromEitherOf(RepositoryParam.RequestSourceType.REST_CLIENT, RepositoryParam.RequestSourceType.CONFIG_IMPORT_EXPORT)) {
            logger.debug(USE_PREV_EXISTING_ENC_KEY_MSG);
            // Falls back to the profile's key when the peer is new, for example a newly added IP
            // address, or when its stored entry has no IKEv1 key.
            if ((dbBackupPeer != null) && (dbBackupPeer.getIkev1PreSharedKey() != null)) {
                backupPeer.setIkev1PreSharedKey(dbBackupPeer.getIkev1PreSharedKey());
            } else {
                backupPeer.setIkev1PreSharedKey(existingProfile.getIkev1PreSharedKey());
            }
        } else {
            backupPeer.setIkev1PreSharedKey(EncryptionUtil.encrypt(password));
        }
    }

    /**
     * Same peer-then-profile fallback as setBackupIkev1Key, applied to the IKEv2 local key.
     */
    private void setBackupIkev2LocalKey(SToSConnectionProfile existingProfile, BackupPeer backupPeer,
            RepositoryParam repositoryParam, DbEventParams dbEventParams, BackupPeer dbBackupPeer) {
        String password = backupPeer.getIkev2LocalPreSharedKey();
        if (password == null) {
            return;
        }

        DbEventParams.DbEventType dbEvent = dbEventParams.getDbEventType();
        if ((dbEvent != DbEventParams.DbEventType.CREATE) && "*********".equals(password)
               && repositoryParam.isFromEitherOf(RepositoryParam.RequestSourceType.REST_CLIENT, RepositoryParam.RequestSourceType.CONFIG_IMPORT_EXPORT)) {
            logger.debug(USE_PREV_EXISTING_ENC_KEY_MSG);
            if ((dbBackupPeer != null) && (dbBackupPeer.getIkev2LocalPreSharedKey() != null)) {
                backupPeer.setIkev2LocalPreSharedKey(dbBackupPeer.getIkev2LocalPreSharedKey());
            } else {
                backupPeer.setIkev2LocalPreSharedKey(existingProfile.getIkev2LocalPreSharedKey());
            }
        } else {
            backupPeer.setIkev2LocalPreSharedKey(EncryptionUtil.encrypt(password));
        }
    }

    /**
     * Same peer-then-profile fallback as setBackupIkev1Key, applied to the IKEv2 remote peer key.
     */
    private void setBackupIkev2RemoteKey(SToSConnectionProfile existingProfile, BackupPeer backupPeer,
            RepositoryParam repositoryParam, DbEventParams dbEventParams, BackupPeer dbBackupPeer) {
        String password = backupPeer.getIkev2RemotePeerPreSharedKey();
        if (password == null) {
            return;
        }

        DbEventParams.DbEventType dbEvent = dbEventParams.getDbEventType();
        if ((dbEvent != DbEventParams.DbEventType.CREATE)
            && "*********".equals(password)
            && repositoryParam.isFromEitherOf(RepositoryParam.RequestSourceType.REST_CLIENT, RepositoryParam.RequestSourceType.CONFIG_IMPORT_EXPORT)) {
            logger.debug(USE_PREV_EXISTING_ENC_KEY_MSG);
            if ((dbBackupPeer != null) && (dbBackupPeer.getIkev2RemotePeerPreSharedKey() != null)) {
                backupPeer.setIkev2RemotePeerPreSharedKey(dbBackupPeer.getIkev2RemotePeerPreSharedKey());
            } else {
                backupPeer.setIkev2RemotePeerPreSharedKey(existingProfile.getIkev2RemotePeerPreSharedKey());
            }
        } else {
            backupPeer.setIkev2RemotePeerPreSharedKey(EncryptionUtil.encrypt(password));
        }
    }

    /**
     * Returns the first stored backup peer whose IP address equals the new peer's. It returns null
     * when there is no stored profile, the profile has no peers, or no address matches. equals is
     * called on the stored peer's address, so stored peers are expected to have one.
     */
    private BackupPeer getExistingBackupPeer(SToSConnectionProfile existingProfile, BackupPeer newBackupPeer) {
        BackupPeer existingBackupPeer = null;
        if ((existingProfile != null) &&
            (existingProfile.getRemoteBackupPeers() != null) && !existingProfile.getRemoteBackupPeers().isEmpty()) {
            for (BackupPeer backuppeer : existingProfile.getRemoteBackupPeers()) {
                if (backuppeer.getPeerIpAddress().equals(newBackupPeer.getPeerIpAddress())) {
                    existingBackupPeer = backuppeer;
                    break;
                }
            }
        }
        return existingBackupPeer;
    }

    /**
     * Decrypts the three profile-level keys only when the read comes from upgrade import/export
     * and the DATA_USAGE custom param is "VALIDATION". All other reads keep ciphertext. Backup
     * peer keys are left as stored in every case.
     */
    public void afterDbReadEvent(Collection<SToSConnectionProfile> entities, DbEventParams dbEventParams, RepositoryParam repositoryParam)
    {
        // Decrypt the pre-shared keys only for upgrade validation reads
        if (repositoryParam != null
                && RepositoryParam.RequestSourceType.UPGRADE_IMPORT_EXPORT == repositoryParam.getRequestSource()
                && "VALIDATION".equals(repositoryParam.getCustomParam("DATA_USAGE"))) {
            // Entities are changed in place, so the caller's collection holds plaintext keys after
            // this returns.
            for (SToSConnectionProfile profile : entities) {
                String ikev1PreSharedKey = profile.getIkev1PreSharedKey();
                if (ikev1PreSharedKey != null) {
                    profile.setIkev1PreSharedKey(EncryptionUtil.decrypt(ikev1PreSharedKey));
                }
                String ikev2LocalPreSharedKey = profile.getIkev2LocalPreSharedKey();
                if (ikev2LocalPreSharedKey != null) {
                    profile.setIkev2LocalPreSharedKey(EncryptionUtil.decrypt(ikev2LocalPreSharedKey));
                }
                String ikev2RemotePeerPreSharedKey = profile.getIkev2RemotePeerPreSharedKey();
                if (ikev2RemotePeerPreSharedKey != null) {
                    profile.setIkev2RemotePeerPreSharedKey(EncryptionUtil.decrypt(ikev2RemotePeerPreSharedKey));
                }
            }
        }
    }
}
