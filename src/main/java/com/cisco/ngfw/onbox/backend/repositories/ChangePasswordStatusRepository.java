package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.models.ManagementEntity;
import com.cisco.ngfw.onbox.models.easysetup.ChangePasswordStatus;
import com.cisco.ngfw.onbox.models.easysetup.EasySetupPages;
import com.cisco.ngfw.onbox.utils.Utils;
import com.cisco.ngfw.utils.UUIDUtils;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Map;

import javax.validation.constraints.NotNull;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

@Component
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class ChangePasswordStatusRepository extends EasySetupBaseRepository {
	private static Logger logger = LoggerFactory.getLogger(ChangePasswordStatusRepository.class);

	/**
	 * Marks the change password task as complete by touching the password-changed file.
	 * @param entityClass - type of entity being created
	 * @param newObject - new object (not used)
	 * @return - the resulting password status, or null if the file could not be touched
	 */
	@Override
	public <T extends ManagementEntity> T create(Class<T> entityClass,
			T newObject,
			RepositoryParam<?> repositoryParam) {
		// Touching creates the marker file if it is missing and updates its timestamp if it
		// exists, so calling this again is harmless.
		File firstBootFile = new File(Utils.relocateFile(passwdChangedFile));
		try {
			FileUtils.touch(firstBootFile);
		} catch (IOException e) {
			logger.error(e.getMessage());
			// Without the marker file the step would be reported as incomplete later on, so null
			// is returned rather than a status claiming it is done.
			return null;
		}
		ChangePasswordStatus passwdStatus = new ChangePasswordStatus();
		passwdStatus.setUuid(UUIDUtils.generateUuid());
		passwdStatus.setTaskComplete(true);
		// set the next page
		passwdStatus.setNextPage(getNextPage());
		// set the current page
		EasySetupPages currPage = getCurrentEasySetupPage();
		passwdStatus.setCurrentPage(currPage.getpageName());
		return entityClass.cast(passwdStatus);
	}

	/**
	 * This implementation of getObjectByUuid performs the following:
	 * 1. Checks for the existence of the password-changed file. If the change password
	 *    task is already completed, this file is touched in the data directory.
	 * 2. Sets the taskComplete, next page and current page fields of the ChangePasswordStatus
	 *    entity accordingly.
	 * @param entityClass - type of entity
	 * @param uuid - uuid of entity to be fetched
	 * @param repositoryParam - query parameter
	 * @return - password status entity, or null if the uuid is not "default".
	 */
	@Override
	public <T extends ManagementEntity> T getObjectByUuid(Class<T> entityClass, String uuid,
			RepositoryParam<?> repositoryParam) {
		// Only the single "default" uuid is valid; any other value returns null.
		if (!"default".equals(uuid)) {
			logger.error("Invalid uuid: " + uuid);
			return null;
		}

		ChangePasswordStatus passwdStatus = new ChangePasswordStatus();
		// see if the task is complete and set taskComplete accordingly
		String firstBootString = Utils.relocateFile(passwdChangedFile);
		File firstBoot = new File(firstBootString);
		// With no marker file, taskComplete keeps the default value of a new ChangePasswordStatus.
		if (firstBoot.exists()) {
			passwdStatus.setTaskComplete(true);
		}
		// set the next page
		passwdStatus.setNextPage(getNextPage());
		// set the uuid
		passwdStatus.setUuid(uuid);
		// set the current page
		EasySetupPages currPage = getCurrentEasySetupPage();
		passwdStatus.setCurrentPage(currPage.getpageName());
		return entityClass.cast(passwdStatus);
	}

	@Override
	public <T extends ManagementEntity> T getObjectByName(Class<T> entityClass, String name,
			RepositoryParam<?> repositoryParam) {
		return null;
	}

	@Override
	public <T extends ManagementEntity> EntityList<T> getAll(Class<T> entityClass, Collection<String> sortBy, Long skip,
			Long limit, RepositoryParam<?> repositoryParam) {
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
	public <T extends ManagementEntity> T persist(@NotNull Class<T> entityClass, @NotNull T newObject, @NotNull RepositoryParam<?> repositoryParam) {
		return null;
	}

	@Override
	public <T extends ManagementEntity> long getCount(Class<T> entityClass, RepositoryParam param) {
		return 0;
	}

	@Override
	public <T extends ManagementEntity> Collection<Map<String, Object>>
	      getAllFieldValues(Class<T> entityClass, String... fieldNames) {
		return null;
	}
}
