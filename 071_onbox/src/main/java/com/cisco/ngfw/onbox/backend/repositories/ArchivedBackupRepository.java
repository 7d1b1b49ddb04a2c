/*
 * Ties archived-backup database records to their archive and manifest files on disk, with storage
 * itself done by the injected entity repository. Deleting a record also deletes both files, whose
 * locations come from the record and its backup location label. A uuid lookup returns null, and
 * removes the stale record, when its archive file can no longer be located. Listing, lookup by
 * name and persist pass straight through. Create and update only log and return null, while bulk
 * delete, property-value search and id lookup throw. At startup the list of archived backups is
 * rebuilt inside a transaction opened by hand.
 */
package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.backend.repositories.schedulers.backuprestore.BackupRestoreUtils;
import com.cisco.ngfw.onbox.backend.repositories.template.NgfwTemplate;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.models.ArchivedBackup;
import com.cisco.ngfw.onbox.models.ManagementEntity;

import java.io.File;
import java.util.Collection;
import java.util.List;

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
@org.springframework.transaction.annotation.Transactional
public class ArchivedBackupRepository implements ManagementEntityRepository 
{
	/**
	 * Real storage for every read, persist and stale-record removal in this class; this class only
	 * adds file handling around it.
	 */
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
	public <T extends ManagementEntity> void delete(
	        @NotNull Class<T> entityClass, @NotNull String uuid, @NotNull RepositoryParam<?> repositoryParam) 
	{
		// Goes to the delegate rather than this class's own uuid lookup, so a record whose archive
		// file is already gone is still found and removed.
		ArchivedBackup archivedBackup = managementEntityRepository.getObjectByUuid(ArchivedBackup.class, uuid, repositoryParam);
		File archiveFile=null;
		if (null != archivedBackup)
		{
		    // The label is read before the record is deleted, because both file paths are built
		    // from it together with the entity.
		    String backupLocation = archivedBackup.getBackupLocation().getLabel();
		    template.delete(archivedBackup);
		    //removing the archive file as well
		    archiveFile = BackupRestoreUtils.entityToArchive(backupLocation, archivedBackup);
            // A null result means the archive could not be located; only a debug line is logged,
            // and the manifest is still tried.
            if (null != archiveFile)
            {
                // The size is read before the delete call, since once the file is gone its length
                // reads as 0.
                logger.debug("Removing Archived file " + archiveFile.getAbsolutePath() + " (" + archiveFile.length() + " bytes freed)");
                archiveFile.delete();
            }
            else
            {
                logger.debug("Unable to locate archive:" + archivedBackup);
            }
            //removing the manifest file as well
            archiveFile = BackupRestoreUtils.entityToManifest(backupLocation, archivedBackup);
            if (null != archiveFile)
                archiveFile.delete();
            else
                logger.debug("Unable to locate archive-Manifest:" + archivedBackup);
		}
		else
			logger.error("Attempting to delete a non-existent archive.");

	}

	@Override
	public <T extends ManagementEntity> T getObjectByUuid(
	        @NotNull Class<T> entityClass, @NotNull String uuid, @NotNull RepositoryParam<?> repositoryParam) 
	{
		T archivedBackup = managementEntityRepository.getObjectByUuid(entityClass, uuid, repositoryParam);
		File archiveFile;
		 if (null != archivedBackup)
        {
		     // Casts to ArchivedBackup, so this works only when the requested class is
		     // ArchivedBackup or a subtype; any other class fails with a ClassCastException.
		     String backupLocation = ((ArchivedBackup)archivedBackup).getBackupLocation().getLabel();
             archiveFile = BackupRestoreUtils.entityToArchive(backupLocation, (ArchivedBackup)archivedBackup);
             if (null == archiveFile)
             {
                 // Removes the record through the delegate, not through this class's delete, so no
                 // file removal is attempted; later lookups of the same uuid also return null.
                 managementEntityRepository.delete(ArchivedBackup.class, archivedBackup.getUuid(), repositoryParam);
                 archivedBackup = null;
             }
        }
		return archivedBackup;
	}

	@Override
	public <T extends ManagementEntity> T getObjectByName(
	        @NotNull Class<T> entityClass, @NotNull String name, @NotNull RepositoryParam<?> repositoryParam) 
	{
		return managementEntityRepository.getObjectByName(entityClass, name, repositoryParam);
	}
	
	public <T extends ManagementEntity> T getObjectByArchiveName(
	        @NotNull Class<T> entityClass, @NotNull String archiveName, @NotNull RepositoryParam<?> repositoryParam)
	{
	    // Loads every entity unsorted, with -1 for skip and limit, and scans them in order; the
	    // first exact archive-name match wins, and null is returned when none match.
	    EntityList<T> entityList = getAll(entityClass, ConfigurationEntityRepository.NO_SORT, -1L, -1L, repositoryParam);
	    for (T entity : entityList.getEntities())
	    {
	        if (archiveName.equals(((ArchivedBackup)entity).getArchiveName()))
	        {
	            return entity;
	        }
	    }
	    return null;
	}

	@Override
	public <T extends ManagementEntity> EntityList<T> getAll(@NotNull Class<T> entityClass, Collection<String> sortBy,
	        Long skip, Long limit, @NotNull RepositoryParam<?> repositoryParam) 
	{
	    return managementEntityRepository.getAll(entityClass, sortBy, skip, limit, repositoryParam);
	}

	@Override
	public <T extends ManagementEntity> T create(@NotNull Class<T> entityClass, @NotNull T newObject,
	        @NotNull RepositoryParam<?> repositoryParam) 
	{
	    // Records are never created or changed here; callers get null rather than an exception.
	    logger.error("Unsupported method:" + entityClass + " ");
	    return null;
	}

	@Override
	public <T extends ManagementEntity> T update(@NotNull Class<T> entityClass, @NotNull T existingObject,
	        @NotNull RepositoryParam<?> repositoryParam)
	{
	    logger.error("Unsupported method:" + entityClass + " ");
	    return null;
	}
	
	@Override
	public <T extends ManagementEntity> T persist(@NotNull Class<T> entityClass, @NotNull T newObject,
	        @NotNull RepositoryParam<?> repositoryParam) 
	{
	    return managementEntityRepository.persist(entityClass, newObject, repositoryParam);
	}
	
	@PostConstruct
    public void postConstruct()
    {       
        RepositoryParam<?> repositoryParam = new RepositoryParam();
        logger.info("Rebuilding list of archived backups");
        //rebuild list of archived backups
        TransactionStatus txStatus = this.txManager.getTransaction(new DefaultTransactionDefinition());
        try
        {
            backupRestoreUtils.populateArchivedBackups();
            this.txManager.commit(txStatus);
        }catch(Exception e)
        {
            logger.info("Unable to rebuild the list of archived backups:" + e.getMessage(), e);
            this.txManager.rollback(txStatus);
            // Rethrowing after the rollback makes the bean's initialisation fail instead of
            // starting with a partial list.
            throw e;
        }
    }

    @Override
    public <T extends ManagementEntity> void delete(Class<T> entityClass, Iterable<String> uuidsToDelete,
            RepositoryParam<?> repositoryParam)
    {
        logger.error("Bulk deletion operation is not allowed on : " + entityClass.getName());
        // Bulk deletion is refused outright, unlike single delete, which also cleans up files.
        throw new ApplicationException("GENERAL.unknownError");
    }

    @Override
    public <T extends ManagementEntity> Collection<T> getAllByPropertyValues(Class<T> entityClass, String propertyName,
            Object[] propertyValues, RepositoryParam<?> repositoryParam)
    {
        logger.error("getAllByPropertyValues() - is not implemented: " + entityClass.getName());
        throw new ApplicationException("GENERAL.unknownError");
    }


    @Transactional(readOnly = true)
    @Override
    public <T extends ManagementEntity> List<T> getObjsAndRefsByIds(@NotNull Class<T> entityClass, List<Long> objIds,
            @NotNull RepositoryParam<?> param)
    {
        logger.error("getObjsAndRefsByIds() - is not implemented: " + entityClass.getName());
        throw new ApplicationException("GENERAL.unknownError");
    }

}
