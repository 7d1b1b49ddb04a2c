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

/**
 * Implementation for the repository operations on Upgrade file in backend.
 */
@Component
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@Transactional
public class UpgradeFileRepository extends ManagementEntityRepositoryImpl {

    private static Logger logger = LoggerFactory.getLogger(UpgradeFileRepository.class);

    /**
     * Updating an Upgrade file is not supported; this always logs an error and returns null.
     */
    @Override
    public <T extends ManagementEntity> T update(@NotNull final Class<T> entityClass, @NotNull final T existingObject,
            @NotNull final RepositoryParam<?> repositoryParam) {
        logger.error("Unsupported method:" + entityClass + " ");
        return null;
    }

    /**
     * Gets the Upgrade file with given name
     * 
     * @param entityClass
     *            the entity class
     * @param name
     *            name of the Upgrade file
     * @param serviceParam
     *            the service parameters.
     * @return the upgrade file with the name else null.
     */
    @Override
    @Transactional
    public <T extends ManagementEntity> T getObjectByName(@NotNull final Class<T> entityClass, @NotNull String name,
            @NotNull final RepositoryParam<?> serviceParam) {
        EntityList<T> entityList = super.getAll(entityClass, EntityRepository.NO_SORT, -1L, -1L, serviceParam);
        for (T entity : entityList.getEntities()) {
            if (((UpgradeFile) entity).getUpgradeFileName().equals(name)) {
                return entity;
            }
        }
        return null;
    }

    /**
     * Overridden method to delete the file from the disk.
     * 
     * @param entityClass
     *            the entity class
     * @param uuid
     *            the uuid
     * @param repositoryParam
     *            the repository param.
     */
    @Override
    @Transactional
    public <T extends ManagementEntity> void delete(Class<T> entityClass, String uuid, RepositoryParam<?> repositoryParam) {
        // First find the object, then delete the file on disk and then use the
        // super method to delete the object by its type.
        final UpgradeFile upgradeFile = (UpgradeFile) getObjectByUuid(entityClass, uuid, repositoryParam);
        // The file on disk is removed before the database row; the result of File.delete() is not
        // checked, so a file that cannot be deleted still lets the row be removed.
        if (upgradeFile != null) {
            final File fileOnDisk = new File(upgradeFile.getPath());
            if (fileOnDisk.exists()) {
                fileOnDisk.delete();
            }
            super.delete(UpgradeFile.class, upgradeFile.getUuid(), repositoryParam);
        } else {
            // An unknown uuid is reported as a validation error instead of being ignored.
            throw new ValidationException("VAL.invalidUuid", new String[]{uuid});
        }

    }

}
