/*
 * Reports and records the easy-setup password-change step through a marker file rather than stored
 * entities. Create touches the marker file and returns a status marked complete. Lookup accepts
 * only the uuid "default" and marks the task complete when the file exists. Both fill in the next
 * and current setup pages from the base class. All other operations return null or do nothing.
 */
package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.models.ManagementEntity;
import com.cisco.ngfw.onbox.models.easysetup.ChangePasswordStatus;
import com.cisco.ngfw.onbox.models.easysetup.EasySetupPages;
import com.cisco.ngfw.onbox.utils.Utils;
import com.cisco.ngfw.utils.UUIDUtils;

import java.io.File;
import java.io.IOException;
import java.util.Collection;

import javax.validation.constraints.NotNull;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

/**
 *
 * Change Password Status Repository for the easy setup flow
 *
 */
@Component
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class ChangePasswordStatusRepository extends EasySetupBaseRepository
{

    private static Logger logger = LoggerFactory.getLogger(ChangePasswordStatusRepository.class);

    @Override
    public <T extends ManagementEntity> T create(Class<T> entityClass, T newObject,
            RepositoryParam<?> repositoryParam) {
        // The marker path goes through Utils.relocateFile; FileUtils.touch creates the file if it
        // is missing and otherwise only updates its timestamp, so repeated creates are harmless.
        File firstBootFile = new File(Utils.relocateFile(passwdChangedFile));
        try {
            FileUtils.touch(firstBootFile);
        } catch (IOException e) {
            logger.error(e.getMessage());
            // When the marker cannot be written, no status is returned and the caller gets null.
            return null;
        }
        ChangePasswordStatus passwordStatus = new ChangePasswordStatus();
        // Each create gets a fresh random uuid, whereas lookups only ever answer to "default"; the
        // uuid is not stored anywhere.
        passwordStatus.setUuid(UUIDUtils.generateUuid());
        passwordStatus.setTaskComplete(true);
        passwordStatus.setNextPage(getNextPage());

        EasySetupPages currPage = getCurrentEasySetupPage();
        passwordStatus.setCurrentPage(currPage.getpageName());

        // entityClass.cast throws ClassCastException if the requested class cannot hold a
        // ChangePasswordStatus.
        return entityClass.cast(passwordStatus);
    }

    @Override
    public <T extends ManagementEntity> T getObjectByUuid(Class<T> entityClass, String uuid, RepositoryParam<?> repositoryParam) {
        // Only the single "default" id is known; any other uuid is logged and yields null.
        if (!"default".equals(uuid)) {
            logger.error("Invalid uuid: " + uuid);
            return null;
        }

        ChangePasswordStatus passwordStatus = new ChangePasswordStatus();

        // Check if the password has already been changed
        String firstBootString = Utils.relocateFile(passwdChangedFile);
        File firstBoot = new File(firstBootString);

        // When the marker file is missing, the completion flag is simply not set here.
        if (firstBoot.exists())
            passwordStatus.setTaskComplete(true);

        passwordStatus.setNextPage(getNextPage());
        passwordStatus.setUuid(uuid);

        EasySetupPages currPage = getCurrentEasySetupPage();
        passwordStatus.setCurrentPage(currPage.getpageName());

        return entityClass.cast(passwordStatus);
    }
    @Override
    public <T extends ManagementEntity> T getObjectByName(Class<T> entityClass, String name,
            RepositoryParam<?> repositoryParam) {
        // Name lookup, listing, update and persist have nothing to return and give null; delete
        // does nothing.
        return null;
    }

    @Override
    public <T extends ManagementEntity> EntityList<T> getAll(
            Class<T> entityClass,
            Collection<String> sortBy,
            Long skip,
            Long limit,
            RepositoryParam<?> repositoryParam) {
        return null;
    }

    @Override
    public <T extends ManagementEntity> T update(Class<T> entityClass, T existingObject,
            RepositoryParam<?> repositoryParam) {
        return null;
    }

    @Override
    public <T extends ManagementEntity> void delete(Class<T> entityClass, String uuid,
            RepositoryParam<?> repositoryParam) {
    }

    @Override
    public <T extends ManagementEntity> T persist(@NotNull Class<T> entityClass, @NotNull T newObject,
            @NotNull RepositoryParam<?> repositoryParam) {
        return null;
    }

}
