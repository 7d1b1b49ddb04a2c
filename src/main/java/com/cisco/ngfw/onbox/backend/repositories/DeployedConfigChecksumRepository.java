/*
 * Guards the single DeployedConfigChecksum record that marks the configuration version, adding
 * rules on top of ConfigurationEntityRepository. Reads prefer a node's deployed copy and fall back
 * to the main entity. Writes are refused for REST-client requests: create needs zero existing
 * checksums, and update needs exactly one that is not DEPLOYING. update stamps a freshly generated
 * version and timestamp before delegating, then re-reads the record. resetDeployedConfigChecksum
 * first calls cleanupAbandonedChecksum, which deletes non-DEPLOYED copies once more than one
 * exists, so the reset can find a single record to clear.
 */
package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.backend.repositories.template.NgfwTemplate;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.DeployedConfigChecksum;
import com.cisco.ngfw.onbox.relations.ObjectState;
import com.cisco.ngfw.utils.UUIDUtils;

import java.util.Collection;
import java.util.Iterator;

import javax.validation.constraints.NotNull;

import org.neo4j.kernel.impl.util.collection.ArrayCollection;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;


@Component(value = "deployedConfigChecksumRepository")
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class DeployedConfigChecksumRepository {

    private static Logger logger = LoggerFactory.getLogger(DeployedConfigChecksumRepository.class);

    /**
     * Used only by cleanupAbandonedChecksum, which finds and deletes checksum nodes directly
     * through the template rather than through entityRepository.
     */
    @Autowired
    NgfwTemplate template;

    @Autowired
    private ConfigurationEntityRepository entityRepository;


    /**
     * Looks up the deployed copy first, so callers see the deployed state even while an edited or
     * deploying copy exists; only when no deployed copy is found is the regular entity with that
     * uuid returned.
     */
    @Transactional(readOnly = true)
    public <T extends ConfigEntity> T getObjectByUuid(
            @NotNull Class<T> entityClass, @NotNull String uuid, @NotNull RepositoryParam param) {

        // Check whether there is a version for deployed objects
        T checksum = entityRepository.getDeployedObjectByUuid(entityClass, uuid, param);
        if (checksum != null) {
            return checksum;
        }
        // Return from main list of entities
        return entityRepository.getObjectByUuid(entityClass, uuid, param);
    }

    // Only internal callers may create the checksum, and only when none exists yet.
    @Transactional
    public <T extends ConfigEntity> T create(@NotNull Class<T> entityClass, @NotNull T nwObject,
                                             @NotNull RepositoryParam param) {
        // Writes from a REST client are rejected with a generic error code, so the UI cannot
        // create or replace the checksum.
        if (param.isFromEitherOf(RepositoryParam.RequestSourceType.REST_CLIENT)) {
            logger.error("Cannot write to DeployedConfigChecksum from UI");
            throw new ApplicationException("GENERAL.unknownError", new String[0]);
        }
        Collection<T> checksumList = getAllObjectsOfType(entityClass, param);
        // Any existing checksum means creation would produce a second copy; the exception message
        // names the first one found.
        if (checksumList.size() != 0) {
            throw new IllegalStateException(
                    "Multiple copies of DeployedConfigChecksum exist, the database must be corrupt: " + checksumList
                            .iterator().next());
        }
        return entityRepository.create(entityClass, nwObject, param);
    }

    /**
     * Requires exactly one stored checksum that is not DEPLOYING, then overwrites its version and
     * timestamp. The record is then re-read by uuid, which yields the deployed copy if one exists.
     */
    @Transactional
    public <T extends ConfigEntity> T update(@NotNull Class<T> entityClass,
                                             @NotNull T updateObject, @NotNull RepositoryParam param) {
        if (param.isFromEitherOf(RepositoryParam.RequestSourceType.REST_CLIENT)) {
            logger.error("Cannot write to DeployedConfigChecksum from UI");
            throw new ApplicationException("GENERAL.unknownError", new String[0]);
        }
        Collection<DeployedConfigChecksum> checksumList = getAllObjectsOfType(DeployedConfigChecksum.class, param);
        // Both zero copies and two or more copies fail here; each copy found is logged with its
        // checksum, state, uuid and node id before throwing.
        if ((null != checksumList) && checksumList.size() != 1) {
            logger.error("Number of entries returned for DeployedConfigChecksum :" + checksumList.size());
            for (DeployedConfigChecksum chSum : checksumList) {
                logger.error(
                        "Checksum:" + chSum.getChecksum() + " State:" + chSum.getObjectState() + " Uuid:" + chSum
                                .getUuid() + " NodeId:" + chSum.getNodeId());
            }

            throw new IllegalStateException(
                    "There can be only one copy of Checksum during update, found " + checksumList.size());
        }

        // With exactly one copy present, that copy being DEPLOYING makes the update fail.
        if ((null != checksumList) && checksumList.iterator().next().getObjectState() == ObjectState.DEPLOYING) {
            throw new IllegalStateException("There cannot be an existing deploying copy of checksum during update");
        }

        // Updating the contents of the object before handing it off to configuration entity repository update.
        updateObject = (T) updateContents((DeployedConfigChecksum) updateObject);
        // updateContents changes the passed object in place, so the caller's own instance also
        // carries the new version and timestamp.
        entityRepository.update(entityClass, updateObject, param);

        return (T) getObjectByUuid(DeployedConfigChecksum.class, updateObject.getUuid(), param);
    }

    /**
     * Rebuilds the page in the same order, replacing each non-DEPLOYED entry with its deployed
     * copy when one exists. For example, an EDITED checksum with a deployed copy comes back as the
     * deployed copy, while a DEPLOYED entry, or one without a deployed copy, is kept as is.
     */
    @Transactional(readOnly = true)
    public <T extends ConfigEntity> EntityList<T> getAll(@NotNull Class<T> entityClass, Collection<String> sortBy,
                                                         Long skip, Long limit, @NotNull RepositoryParam param) {

        EntityList<T> allChecksums = entityRepository.getAll(entityClass, sortBy, skip, limit, param);
        Collection<T> originalList = allChecksums.getEntities();
        // The replacement list is sized from the total count and filled below from the original
        // entities; the count itself is left unchanged.
        allChecksums.setEntities(new ArrayCollection<T>((int) allChecksums.getCount()));
        for (T checksum : originalList) {
            if (!checksum.getObjectState().equals(ObjectState.DEPLOYED)) {
                DeployedConfigChecksum deployedChecksum = entityRepository.getDeployedObjectByUuid(DeployedConfigChecksum.class, checksum.getUuid(), param);
                if (deployedChecksum == null) {
                    allChecksums.getEntities().add(checksum);
                } else {
                    allChecksums.getEntities().add((T) deployedChecksum);
                }
            } else {
                allChecksums.getEntities().add(checksum);
            }
        }
        return allChecksums;
    }

    /**
     * Unsorted, unpaged variant of the method above.
     */
    @Transactional(readOnly = true)
    public <T extends ConfigEntity> EntityList<T> getAll(@NotNull Class<T> entityClass,
                                                         @NotNull RepositoryParam<?> param) {
        return getAll(entityClass, null, null, null, param);
    }

    public <T extends ConfigEntity> Collection<T> getAllObjectsOfType(Class<T> entityClass, RepositoryParam param) {
        return entityRepository.getAllObjectsOfType(entityClass, param);
    }

    /**
     * Acts only when two or more checksum nodes exist, and then deletes every one whose state is
     * not DEPLOYED. For example, DEPLOYED plus DEPLOYING leaves only the DEPLOYED copy; if none is
     * DEPLOYED, all are deleted.
     */
    public void cleanupAbandonedChecksum() {
        RepositoryParam param = new RepositoryParam().numRefLevels(0);
        Collection<DeployedConfigChecksum> checksums = template.findAll(DeployedConfigChecksum.class);

        if (checksums.size() <= 1) {
            // Nothing to clean up when there is at most one checksum.
            return;
        }

        for (DeployedConfigChecksum checksum : checksums) {
            if (!checksum.getObjectState().equals(ObjectState.DEPLOYED)) {
                template.delete(checksum);
            }
        }
    }

    /**
     * sets the DeployedConfig version to null.
     */
    public void resetDeployedConfigChecksum() {
        // Cleaning first removes stray non-DEPLOYED copies so that the single-record branch below
        // can apply.
        cleanupAbandonedChecksum();

        RepositoryParam param = new RepositoryParam().requestSource(RepositoryParam.RequestSourceType.INTERNAL);
        logger.info("Going to set the Deployed verison to null");
        Collection<DeployedConfigChecksum> dccList = getAllObjectsOfType(DeployedConfigChecksum.class, param);
        if (dccList.size() == 1) {
            // Get the only existing checksum.
            DeployedConfigChecksum checksum = dccList.iterator().next();
            // To say that it is same as deployed version. i.e. no change.
            checksum.setChecksum(null);
            // Simply persist this back.
            entityRepository.persist(DeployedConfigChecksum.class, checksum, param);
        } else {
            // With zero copies or several copies, nothing is changed.
            logger.debug("Have DeployedConfigChecksum other than deployed verison existing in DB");
        }
    }

    /**
     * Each update gets a new version string from UUIDUtils.generateVersion and the current time in
     * milliseconds as its last-updated timestamp.
     */
    private DeployedConfigChecksum updateContents(DeployedConfigChecksum checksum) {
        // generate checksum.
        checksum.setChecksum(UUIDUtils.generateVersion());
        logger.info("updating deployment checksum: {}", checksum.getChecksum());
        checksum.setLastUpdatedTimestamp(System.currentTimeMillis());

        return checksum;
    }

    /**
     * Scans all checksum copies and returns the first one in DEPLOYING state, or null when none
     * is.
     */
    public DeployedConfigChecksum getDeployingChecksum(RepositoryParam param) {
        Iterator<DeployedConfigChecksum> checksums = getAllObjectsOfType(DeployedConfigChecksum.class, param).iterator();
        while (checksums.hasNext()) {
            DeployedConfigChecksum candidateChecksum = checksums.next();
            if (ObjectState.DEPLOYING.equals(candidateChecksum.getObjectState())) {
                return candidateChecksum;
            }
        }
        return null;
    }
}
