/*
 * Prepares site-to-site connection profiles before each database write. First it gives the profile
 * a sequence number: a new one on create, or on edit and delete the stored one when it lies in the
 * valid range. It then encrypts the IKEv1, IKEv2 local and IKEv2 remote pre-shared keys in turn. A
 * key equal to the masked placeholder in a client request is swapped for the already-encrypted
 * stored value, so it is not encrypted again. HA imports skip all of these steps.
 */
package com.cisco.ngfw.onbox.backend.repositories.dbeventhandlers;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.HAImporterParam;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.models.vpn.SToSConnectionProfile;
import com.cisco.ngfw.onbox.utils.security.EncryptionUtil;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SToSConnectionProfileDbEventHandler extends
        ConfigEntityDbEventHandlerBase<SToSConnectionProfile> {

    /**
     * Sequence numbers must lie in 1..65534 inclusive. This range is used both to check stored
     * values and to search for free ones.
     */
    public static final int MIN_SEQUENCE = 1;
    public static final int MAX_SEQUENCE = 65534;
    private static Logger logger = LoggerFactory
        .getLogger(SToSConnectionProfileDbEventHandler.class);

    @Autowired
    ConfigurationEntityRepository  configurationEntityRepository;


    @Override
    public void  beforeDbWriteEvent(SToSConnectionProfile entity, DbEventParams dbEventParams,
                                    RepositoryParam repositoryParam) {
        // Returns before any step, so an HA import also skips sequence numbering and keeps the
        // profile's values as imported.
        if (repositoryParam instanceof HAImporterParam) {
            logger.info("Skipping re-encryption of SToSConnectionProfile fields due to HA Import process");
            return;
        }

        logger.debug("entering beforeDbWriteEvent for SToSConnectionProfileDbEventHandler");
        // Sequence handling runs before the key steps. Each key step then reads and rewrites only
        // its own field.
        processSequenceNumberBeforeWrite(entity, dbEventParams, repositoryParam);
        setIkev1Key(entity, repositoryParam);
        setIkev2LocalKey(entity, repositoryParam);
        setIkev2RemoteKey(entity, repositoryParam);
        logger.debug("leaving beforeDbWriteEvent for SToSConnectionProfileDbEventHandler");
    }

    private void processSequenceNumberBeforeWrite(SToSConnectionProfile entity,
                                                  DbEventParams dbEventParams, RepositoryParam repositoryParam) {
        //assign sequence number at create, keep the stored valid one at edit or delete
        DbEventParams.DbEventType dbEvent = dbEventParams.getDbEventType();
        // Events other than create, edit or delete leave the sequence number as submitted.
        if (dbEvent == DbEventParams.DbEventType.CREATE) {
            assignSequenceNumber(entity, repositoryParam);
        }
        else if (dbEvent == DbEventParams.DbEventType.EDIT || dbEvent == DbEventParams.DbEventType.DEL) {
            // A fresh param carries only the user name and a reference depth of 0 for this lookup.
            // Nothing else from the caller's param is used.
            RepositoryParam param =
                new RepositoryParam<>().userName(repositoryParam.getUserName()).numRefLevels(0);
            SToSConnectionProfile existingProfile =
                    configurationEntityRepository.getObjectByUuid(SToSConnectionProfile.class, entity.getUuid(), param);
            // A stored profile that cannot be found is logged and then treated like a create, so a
            // number is still assigned.
            if (existingProfile == null) {
                logger.error("dbEvent type is {}, but existingProfile is null in DB, profile UUID is {}",
                             dbEvent, entity.getUuid());
                assignSequenceNumber(entity, repositoryParam);
            }
            else if (existingProfile.getSequenceNumber() == null ||
                    existingProfile.getSequenceNumber() < MIN_SEQUENCE ||
                    existingProfile.getSequenceNumber() > MAX_SEQUENCE) {
                // A stored number that is null or outside 1..65534 is replaced with the first free
                // number instead of being carried forward.
                logger.error("dbEvent type is {}, but existingProfile has invalid sequenceNumber {}, profile UUID is {}",
                             dbEvent, existingProfile.getSequenceNumber(), entity.getUuid());
                assignSequenceNumber(entity, repositoryParam);
            }
            else {
                // The stored number overrides whatever the caller sent, so edits cannot change a
                // profile's sequence number.
                entity.setSequenceNumber(existingProfile.getSequenceNumber());
            }
        }
    }

    private void assignSequenceNumber(SToSConnectionProfile entity, RepositoryParam repositoryParam) {
        //get all profiles
        RepositoryParam param =
            new RepositoryParam<>().userName(repositoryParam.getUserName()).numRefLevels(0);
        // On edit or delete the result can include the profile being written. Its own stored
        // number then counts as used, unless it is invalid or the profile is missing.
        Collection<SToSConnectionProfile> allProfileNodes =
                configurationEntityRepository.getAllObjectsOfType(SToSConnectionProfile.class, param);

        // if no profiles, assign the min seq
        if ((allProfileNodes == null) || allProfileNodes.isEmpty()) {
            // A null or empty result means no profile holds a number yet, so 1 is the lowest free
            // value.
            entity.setSequenceNumber(MIN_SEQUENCE);
            return;
        }

        // get a set of used seq
        Set<Integer> seqsUsed = new HashSet<>(allProfileNodes.size());
        // A profile with a null sequence number adds null to the set. Null never matches any
        // integer in the search below.
        for (SToSConnectionProfile p : allProfileNodes) {
            seqsUsed.add(p.getSequenceNumber());
        }

        // now assign the first available seq
        for (int i = MIN_SEQUENCE; i <= MAX_SEQUENCE; i++) {
            // Takes the lowest unused value. For example, with {1, 2, 4} in use, 1 and 2 are
            // skipped and 3 is assigned.
            Integer s = new Integer(i);
            if (!seqsUsed.contains(s)) {
                entity.setSequenceNumber(s);
                return;
            }
        }

        // Reached only when all 65534 values are taken. The exception then stops the write.
        throw new IllegalStateException("All the valid sequence numbers have been used by all S2S connection-profile");
    }

    private void setIkev1Key(SToSConnectionProfile entity, RepositoryParam repositoryParam) {
        String password = entity.getIkev1PreSharedKey();
        if (password == null) {
            return;
        }
        // The fixed asterisk string in a client request stands for an unchanged key. The stored
        // profile is read with the caller's own param.
        if ("*********".equals(password) && repositoryParam.isFromClientRequest()) {
            // use the encrypted key
            logger.debug("use previously existing encrypted key");
            SToSConnectionProfile existingProfile =
                    configurationEntityRepository.getObjectByUuid(SToSConnectionProfile.class, entity.getUuid(), repositoryParam);
            // The stored key is already encrypted, so it is copied as is.
            entity.setIkev1PreSharedKey(existingProfile.getIkev1PreSharedKey());
        }
        else {
            // Any other non-null value is taken as plaintext and encrypted before storage.
            entity.setIkev1PreSharedKey(EncryptionUtil.encrypt(password));
        }
    }

    private void setIkev2LocalKey(SToSConnectionProfile entity, RepositoryParam repositoryParam) {
        String password = entity.getIkev2LocalPreSharedKey();
        if (password == null) {
            return;
        }
        // Same placeholder rule as the IKEv1 key, applied to the IKEv2 local key.
        if ("*********".equals(password) && repositoryParam.isFromClientRequest()) {
            // use the encrypted key
            logger.debug("use previously existing encrypted key");
            SToSConnectionProfile existingProfile =
                    configurationEntityRepository.getObjectByUuid(SToSConnectionProfile.class, entity.getUuid(), repositoryParam);
            entity.setIkev2LocalPreSharedKey(existingProfile.getIkev2LocalPreSharedKey());
        }
        else {
            entity.setIkev2LocalPreSharedKey(EncryptionUtil.encrypt(password));
        }
    }

    private void setIkev2RemoteKey(SToSConnectionProfile entity, RepositoryParam repositoryParam) {
        String password = entity.getIkev2RemotePeerPreSharedKey();
        if (password == null) {
            return;
        }
        // Same placeholder rule, applied to the IKEv2 remote peer key.
        if ("*********".equals(password) && repositoryParam.isFromClientRequest()) {
            // use the encrypted key
            logger.debug("use previously existing encrypted key");
            SToSConnectionProfile existingProfile =
                    configurationEntityRepository.getObjectByUuid(SToSConnectionProfile.class, entity.getUuid(), repositoryParam);
            entity.setIkev2RemotePeerPreSharedKey(existingProfile.getIkev2RemotePeerPreSharedKey());
        }
        else {
            entity.setIkev2RemotePeerPreSharedKey(EncryptionUtil.encrypt(password));
        }
    }

    /**
     * Reads are left untouched, so keys stay in their encrypted form after loading.
     */
    @Override
    public void afterDbReadEvent(Collection entities,
                                 DbEventParams dbEventParams, RepositoryParam repositoryParam) {
    }

}
