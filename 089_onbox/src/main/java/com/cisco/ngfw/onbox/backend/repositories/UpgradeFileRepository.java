/*
 * Repository for upgrade-file entities that changes two inherited behaviours: lookup by name
 * matches on the upgrade file name by loading every entity of the class and scanning them, and
 * deletion removes the file at the entity's path from disk before deleting the stored entity. The
 * update method is disabled; it only logs an error and returns null.
 */
package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.exceptions.ValidationException;
import com.cisco.ngfw.onbox.models.ManagementEntity;
import com.cisco.ngfw.onbox.models.UpgradeFile;

import java.io.File;

import javax.validation.constraints.NotNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@Transactional
public class UpgradeFileRepository extends ManagementEntityRepositoryImpl {

    private static Logger logger = LoggerFactory.getLogger(UpgradeFileRepository.class);

    public <T extends ManagementEntity> T update(@NotNull Class<T> entityClass, @NotNull T existingObject, @NotNull RepositoryParam<?> repositoryParam) {
        logger.error("Unsupported method:"+entityClass+" ");
        return null;
    }

    @Transactional
    @Override
    public <T extends ManagementEntity> T getObjectByName(@NotNull Class<T> entityClass, @NotNull String name, @NotNull RepositoryParam<?> serviceParam) {
        //override the default implementation to match on the upgrade file name
        EntityList<T> entityList = super.getAll(entityClass, EntityRepository.NO_SORT, -1L,-1L, serviceParam);
        for (T entity : entityList.getEntities()) {
            // Returns the first entity whose upgrade file name equals name exactly
            // (case-sensitive), so later duplicates are never reached; each entity is cast to
            // UpgradeFile, and null comes back when none match.
            if (((UpgradeFile)entity).getUpgradeFileName().equals(name)) {
                return entity;
            }
        }
        return null;
    }

    @Transactional
    @Override
    public <T extends ManagementEntity> void delete(Class<T> entityClass, String uuid, RepositoryParam<?> repositoryParam) {
        // override, remove the file from disk as well as the file object from neo4j
        UpgradeFile upgradeFile = (UpgradeFile)getObjectByUuid(entityClass, uuid, repositoryParam);
        // A missing file on disk is skipped, and the return of File.delete is ignored, so the
        // stored entity is removed even if the disk delete fails; an unknown uuid raises
        // VAL.invalidUuid with the uuid as its argument.
        if (upgradeFile != null) {
            File fileOnDisk = new File(upgradeFile.getPath());
            if (fileOnDisk.exists()) {
                fileOnDisk.delete();
            }
            super.delete(UpgradeFile.class, upgradeFile.getUuid(), repositoryParam);

        } else {
            throw new ValidationException("VAL.invalidUuid", new String[]{uuid});
        }

    }
}
