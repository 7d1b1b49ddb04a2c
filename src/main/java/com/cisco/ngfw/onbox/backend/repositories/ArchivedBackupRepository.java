/*
 * Wraps another ManagementEntityRepository for ArchivedBackup entities, keeping stored entries
 * tied to archive and manifest files on disk. Reads by name, getAll, getCount and persist pass
 * straight to the wrapped repository, while getObjectByUuid and single-uuid delete also check or
 * remove files found through the BackupRestoreUtils path helpers. At bean creation, postConstruct
 * repopulates the entries through backupRestoreUtils in its own transaction. create and update
 * only log and return null, several query methods throw ApplicationException, and
 * getAllFieldValues returns null.
 */
package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.backend.repositories.template.NgfwTemplate;
import com.cisco.ngfw.onbox.backend.services.BackupRestoreUtils;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.models.ArchivedBackup;
import com.cisco.ngfw.onbox.models.ManagementEntity;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.validation.constraints.NotNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.DefaultTransactionDefinition;

@Component
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@Transactional
public class ArchivedBackupRepository implements ManagementEntityRepository {
	@Autowired
	ManagementEntityRepository managementEntityRepository;
	
	@Autowired
	BackupRestoreUtils backupRestoreUtils;

	@Autowired
	private NgfwTemplate template;

	@Autowired
	private PlatformTransactionManager txManager;

	private static Logger logger = LoggerFactory.getLogger(ArchivedBackupRepository.class);

	@Override
	public <T extends ManagementEntity> void delete(@NotNull Class<T> entityClass, @NotNull String uuid,
			@NotNull RepositoryParam<?> repositoryParam) {
		ArchivedBackup archivedBackup = managementEntityRepository.getObjectByUuid(ArchivedBackup.class, uuid, repositoryParam);
		// An unknown uuid deletes nothing and throws nothing; the caller only sees an error in the
		// log.
		if(null!=archivedBackup) {
			// Reads the location before deleting the entity, because the file paths are derived
			// from the location label together with the entity.
			String backupLocation = archivedBackup.getBackupLocation().getLabel();
			template.delete(archivedBackup);

			// The entity is already removed at this point; a file that is missing or cannot be
			// deleted is only logged, so the removal still stands.
			File fp = BackupRestoreUtils.entityToArchive(backupLocation, archivedBackup);
			if (null != fp) {
				logger.debug("Removing Archived file " + fp.getAbsolutePath() + " (" + fp.length() + " bytes freed)");
				fp.delete();
			} else {
				logger.debug("Unable to locate archive:" + archivedBackup);
			}
			// The manifest is looked up and removed whether or not the archive file was found.
			fp = BackupRestoreUtils.entityToManifest(backupLocation, archivedBackup);
			if (null != fp) {
				fp.delete();
			} else {
				logger.debug("Unable to locate archive-Manifest:" + archivedBackup);
			}
		} else {
			logger.error("Attempting to delete a non-existent archive.");
		}
	}

	@Override
	public <T extends ManagementEntity> T getObjectByUuid(@NotNull Class<T> entityClass, @NotNull String uuid,
			@NotNull RepositoryParam<?> repositoryParam) {
		// An entity whose archive file is gone counts as stale: it is deleted and null is
		// returned, so a plain read can remove data.
		T archivedBackup = managementEntityRepository.getObjectByUuid(entityClass, uuid,
				repositoryParam);
		if(null != archivedBackup) {
			// The casts assume entityClass is ArchivedBackup or a subtype; any other entity class
			// ends in a ClassCastException here.
			String backupLocation = ((ArchivedBackup)archivedBackup).getBackupLocation().getLabel();
			File fp = BackupRestoreUtils.entityToArchive(backupLocation,(ArchivedBackup)archivedBackup);
			if (null == fp) {  // archive file is missing, so the stored entry is stale
				// Only the stored entry is removed; a manifest file that still exists for this
				// entry is left on disk.
				managementEntityRepository.delete(ArchivedBackup.class, archivedBackup.getUuid(), repositoryParam);
				return null;
			}
		}
		return archivedBackup;
	}

	@Override
	public <T extends ManagementEntity> T getObjectByName(@NotNull Class<T> entityClass, @NotNull String name,
			@NotNull RepositoryParam<?> repositoryParam) {
		return managementEntityRepository.getObjectByName(entityClass, name, repositoryParam);
	}

	public <T extends ManagementEntity> T getObjectByArchiveName(@NotNull Class<T> entityClass,
			@NotNull String archiveName, @NotNull RepositoryParam<?> repositoryParam) {
		// A linear scan over every archived backup, where -1 means no skip and no limit; returns
		// the first match or null.
		EntityList<T> entityList = getAll(entityClass, ConfigurationEntityRepository.NO_SORT, -1L, -1L, repositoryParam);
		for (T entity : entityList.getEntities()) {
			// Matching is exact and case-sensitive; an entity with a null archive name never
			// matches.
			if (archiveName.equals(((ArchivedBackup) entity).getArchiveName())) {
				return entity;
			}
		}
		return null;
	}

	@Override
	public <T extends ManagementEntity> EntityList<T> getAll(@NotNull Class<T> entityClass, Collection<String> sortBy,
			Long skip, Long limit, @NotNull RepositoryParam<?> repositoryParam) {
		return managementEntityRepository.getAll(entityClass, sortBy, skip, limit, repositoryParam);
	}

	@Override
	public <T extends ManagementEntity> T create(@NotNull Class<T> entityClass, @NotNull T newObject,
			@NotNull RepositoryParam<?> repositoryParam) {
		// Returns null instead of throwing, so a caller must check the result; entries are added
		// through persist or the startup rebuild.
		logger.error("Unsupported method:"+entityClass+" ");
		return null;
	}

	@Override
	public <T extends ManagementEntity> T update(@NotNull Class<T> entityClass, @NotNull T existingObject,
			@NotNull RepositoryParam<?> repositoryParam) {
		logger.error("Unsupported method:"+entityClass + " ");
		return null;
	}
	
	@Override
	public <T extends ManagementEntity> T persist(@NotNull Class<T> entityClass, @NotNull T newObject,
			@NotNull RepositoryParam<?> repositoryParam) {
		// Unlike getObjectByUuid, persisting does not check that the archive file exists.
		return managementEntityRepository.persist(entityClass, newObject, repositoryParam);
	}

	/**
	 * Rebuilds the archived-backup entries at startup in an explicit transaction; on failure it
	 * rolls back and rethrows, which stops bean creation.
	 */
	@PostConstruct
	public void postConstruct() {
		RepositoryParam param = new RepositoryParam();
		logger.info("Rebuilding list of archived backups");
		// DefaultTransactionDefinition gives REQUIRED propagation, so the rebuild joins an
		// existing transaction or starts a new one.
		TransactionStatus txStatus = txManager.getTransaction(new DefaultTransactionDefinition());
		try {
			backupRestoreUtils.populateArchivedBackups();
			txManager.commit(txStatus);
		} catch (Exception e) {
			logger.info("Unable to rebuild the list of archived backups:" + e.getMessage(), e);
			txManager.rollback(txStatus);
			// Rethrowing the caught Exception compiles without a throws clause because the try
			// body can throw only unchecked exceptions.
			throw e;
		}
	}

	/**
	 * Bulk deletion always throws; callers have to delete one uuid at a time so the files get
	 * removed as well.
	 */
	public <T extends ManagementEntity> void delete(Class<T> entityClass, Iterable<String> uuidsToDelete,
			RepositoryParam<?> repositoryParam) {
		logger.error("Bulk deletion operation is not allowed on : " + entityClass.getName());
		throw new ApplicationException("GENERAL.unknownError", new String[] {});
	}

	public <T extends ManagementEntity> Collection<T> getAllByPropertyValues(Class<T> entityClass, String propertyName,
			Object[] propertyValues, RepositoryParam<?> repositoryParam) {
		logger.error("getAllByPropertyValues() - is not implemented: " + entityClass.getName());
		throw new ApplicationException("GENERAL.unknownError", new String[] {});
	}
	
	@Transactional(readOnly = true)
	public <T extends ManagementEntity> List<T> getObjsAndRefsByIds(@NotNull Class<T> entityClass, List<Long> objIds,
			@NotNull RepositoryParam<?> param) {
		logger.error("getObjsAndRefsByIds() - is not implemented: " + entityClass.getName());
		throw new ApplicationException("GENERAL.unknownError", new String[] {});
	}
	
	@Override
	public <T extends ManagementEntity> long getCount(Class<T> entityClass, RepositoryParam param) {
		// Counts stored entries without checking files, so stale entries that getObjectByUuid
		// would drop are still included.
		return managementEntityRepository.getCount(entityClass, param);
	}
	
	public <T extends ManagementEntity> Collection<T> getObjectsByName(@NotNull Class<T> entityClass, @NotNull String name,
			@NotNull RepositoryParam<?> repositoryParam) {
		logger.error("getObjectsByName() - is not implemented: " + entityClass.getName());
		throw new ApplicationException("GENERAL.unknownError", new String[] {});
	}

	public <T extends ManagementEntity> Collection<Map<String, Object>> getAllFieldValues(Class<T> entityClass,
			String... fieldNames) {
		// Returns null rather than an empty collection, so callers must handle null.
		return null;
	}
}
