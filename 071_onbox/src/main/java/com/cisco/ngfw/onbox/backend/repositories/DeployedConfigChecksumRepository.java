/*
 * Keeps one checksum record for the deployed configuration and controls how it is read and
 * written. Reads prefer the DEPLOYED copy of a record, so callers see the last deployed checksum
 * while a pending or DEPLOYING copy also exists. Writes from client requests are rejected. Create
 * needs no existing copy, and update needs exactly one copy that is not DEPLOYING; update also
 * generates a new checksum value and timestamp. The cleanup and reset methods work on the stored
 * copies directly: cleanup deletes every non-deployed copy when several exist, and reset clears
 * the checksum value of the only copy.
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

/**
 * Repository to manage access to DeployedConfigChecksum
 */
@Component("deployedConfigChecksumRepository")
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class DeployedConfigChecksumRepository extends ConfigurationEntityRepository {
    private static Logger logger = LoggerFactory.getLogger(DeployedConfigChecksumRepository.class);

    /**
     * Store access used by cleanupAbandonedChecksum to list and delete checksum copies without the
     * repository lookups used elsewhere.
     */
    @Autowired
    NgfwTemplate template;

    /**
     * @return deployed or previous copy of the DeployedChecksum
     */
    @Override
    @Transactional(readOnly = true)
    public <T extends ConfigEntity> T getObjectByUuid(@NotNull final Class<T> entityClass,
                                                             @NotNull final String uuid,
                                                             @NotNull final RepositoryParam param) {
        // The deployed copy is tried first, so a pending or DEPLOYING copy with the same uuid
        // stays hidden until no deployed copy is found; only then does the parent lookup run.
        T checksum = super.getDeployedObjectByUuid(entityClass, uuid, param);
        if (checksum != null) {
            return checksum;
        }
        return super.getObjectByUuid(entityClass, uuid, param);
    }

    @Override
    @Transactional
    public <T extends ConfigEntity> T create(@NotNull final Class<T> entityClass,
                                                    @NotNull final T nwObject,
                                                    @NotNull final RepositoryParam param) {
        // Only internal callers may write the checksum; a request flagged as coming from a client
        // fails before anything is read.
        if (param.isFromClientRequest()) {
            logger.error("Cannot write to DeployedConfigChecksum from UI");
            throw new ApplicationException("GENERAL.unknownError");
        }

        // Any copy already stored, whatever its state, makes create fail, so at most one record is
        // ever created through this path.
        Collection<DeployedConfigChecksum> checksumList = getAllObjectsOfType(entityClass, param);

        if (checksumList.size() != 0) {
            throw new IllegalStateException("Multiple copies of DeployedConfigChecksum "
                                    + "exist, the database must be corrupt: " + checksumList.iterator().next());
        }

        return super.create(entityClass, nwObject, param);
    }

    @Override
    @Transactional
    public <T extends ConfigEntity> T update(@NotNull final Class<T> entityClass,
                                                    @NotNull T updateObject,
                                                    @NotNull final RepositoryParam param) {
        if (param.isFromClientRequest()) {
            logger.error("Cannot write to DeployedConfigChecksum from UI");
            throw new ApplicationException("GENERAL.unknownError");
        }
        // Update needs exactly one stored copy: with zero copies, or with a deployed copy plus a
        // pending one, the size is not 1 and it throws.
        Collection<DeployedConfigChecksum> checksumList = getAllObjectsOfType(DeployedConfigChecksum.class, param);
        if (checksumList.size() != 1) {
            throw new IllegalStateException("There can be only one copy of Checksum during update, found "
                                                                                        + checksumList.size());
        }

        // If that single copy is already DEPLOYING, the update is refused rather than changing a
        // copy that a deployment is using.
        if (checksumList.iterator().next().getObjectState() == ObjectState.DEPLOYING) {
            throw new IllegalStateException("There cannot be an existing deploying copy of checksum during update");
        }

        // Whatever checksum and timestamp the caller supplied are overwritten with a freshly
        // generated version and the current time.
        updateObject = (T)updateContents((DeployedConfigChecksum) updateObject);
        super.update(entityClass, updateObject, param);

        // The result is re-read through this class's own lookup, so if a deployed copy exists the
        // caller gets that copy, not necessarily the object just written.
        return getObjectByUuid(DeployedConfigChecksum.class, updateObject.getUuid(), param);
    }

    /**
     * Return entities in their last deployed state. So if the deploying version exists,
     * instead return a copy of the deployed version, otherwise return the pending change
     */
    @Override
    @Transactional(readOnly = true)
    public <T extends ConfigEntity> EntityList<T> getAll(@NotNull final Class<T> entityClass,
                                        Collection<String> sortBy, Long skip, Long limit,
                                        @NotNull final RepositoryParam param) {

        // The parent's page of results is read first; its entities are then replaced one for one,
        // so the count and the order stay the same.
        EntityList<T> allChecksums = super.getAll(entityClass, sortBy, skip, limit,param);
        Collection<T> originalList = allChecksums.getEntities();

        //Created a new list of Entities, until we find a better way of handling this case.
        allChecksums.setEntities(new ArrayCollection((int)allChecksums.getCount()));

        // Example: a DEPLOYED entity is kept as is; a pending entity whose uuid also has a
        // deployed copy is swapped for that copy; a pending entity with no deployed copy is kept.
        for (T checksum : originalList) {
            if (checksum.getObjectState().equals(ObjectState.DEPLOYED)) {
                allChecksums.getEntities().add(checksum);
                continue;
            }

            DeployedConfigChecksum deployedChecksum = super.getDeployedObjectByUuid(DeployedConfigChecksum.class,
                                                                checksum.getUuid(), param);
            if (deployedChecksum == null) {
                allChecksums.getEntities().add(checksum);
                continue;
            }
           ((Collection) allChecksums.getEntities()).add(deployedChecksum);
        }

        return allChecksums;
    }

    @Override
    @Transactional(readOnly = true)
    public <T extends ConfigEntity> EntityList<T> getAll(@NotNull final Class<T> entityClass,
                                                            @NotNull final RepositoryParam<?> param) {
        // Delegates with no sorting, skip or limit, so the same deployed-first substitution
        // applies.
        return getAll(entityClass, null, null, null,param);
    }

    public void cleanupAbandonedChecksum() {
        RepositoryParam param = new RepositoryParam<>().numRefLevels(0);

        Collection<DeployedConfigChecksum> checksums = template.findAll(DeployedConfigChecksum.class);
        //Delete the non-deployed copies of the checksum when more than one copy exists
        if (checksums.size() <= 1) {
            // With zero or one stored copy nothing is deleted, even if the only copy is not
            // DEPLOYED.
            return;
        }

        for (DeployedConfigChecksum checksum: checksums) {
            // Every copy that is not DEPLOYED is deleted. For example, DEPLOYED plus DEPLOYING
            // leaves only the DEPLOYED copy, while two non-deployed copies are both removed.
            if (!checksum.getObjectState().equals(ObjectState.DEPLOYED)) {
                template.delete(checksum);
            }
        }
    }

    public void resetDeployedConfigChecksum() {

        // Cleanup runs first so that a leftover pending copy does not stop the single-copy check
        // below from matching.
        cleanupAbandonedChecksum();
        RepositoryParam param = new RepositoryParam<>().fromClientRequest(false);

        logger.info("Going to set the Deployed verison to null");
        Collection<DeployedConfigChecksum> dccList = this.getAllObjectsOfType(DeployedConfigChecksum.class,
                param);
        // The checksum is cleared only when exactly one copy remains; otherwise nothing changes
        // and only a debug message is logged.
        if (dccList.size() == 1) {
            DeployedConfigChecksum checksum = dccList.iterator().next();
            checksum.setChecksum(null);
            super.persist(DeployedConfigChecksum.class, checksum, param);
        } else {
            logger.debug("Have DeployedConfigChecksum other than deployed verison existing in DB");
        }
    }

    private DeployedConfigChecksum updateContents(DeployedConfigChecksum checksum) {
        checksum.setChecksum(UUIDUtils.generateVersion());
        checksum.setLastUpdatedTimestamp(System.currentTimeMillis());
        return checksum;
    }


    /**
     * Return the deployingChecksum object if any
     */
    public DeployedConfigChecksum getDeployingChecksum(RepositoryParam param){

        // Scans every stored copy and returns the first one in DEPLOYING state, or null if there
        // is none.
        Iterator<DeployedConfigChecksum> checksums
                            =  super.getAllObjectsOfType(DeployedConfigChecksum.class, param).iterator();
        while(checksums.hasNext()) {
            DeployedConfigChecksum candidateChecksum = checksums.next();
            if(ObjectState.DEPLOYING.equals(candidateChecksum.getObjectState()))
                return candidateChecksum;
        }
        return null;
    }
}
