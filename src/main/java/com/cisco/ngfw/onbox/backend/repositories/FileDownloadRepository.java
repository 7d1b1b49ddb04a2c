package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.backend.pjb.models.access.ActionType;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.FileEntity;

import javax.validation.constraints.NotNull;

/**
 * Subclasses only map a requested name to a file on disk; creating entities through these
 * repositories is refused.
 */
public abstract class FileDownloadRepository<T extends FileEntity> extends OperationalEntityRepository<T> {

    /* FileDownloadRepository doesn't save the files anywhere on disk but resolves the files to be downloaded */

    /**
     * This api is implemented to prevent create abilities of the concrete
     * classes; it always throws.
     *
     * @param entityClass
     * @param nwObject
     * @param serviceParam
     */
    @Override
    public T createEntity(@NotNull Class<T> entityClass, @NotNull T nwObject, @NotNull RepositoryParam serviceParam) {
        // Subclasses may override this with their own error, as the export config and troubleshoot
        // repositories do.
        throw new ApplicationException(new MessageData("VAL.invalidAction", new String[]{ActionType.CREATE.toString()}));
    }

    /**
     * Resolves the file entity for the given file name.
     *
     * @param uuid name of the file to be downloaded
     * @param hierarchyRepoParam
     * @return the file entity pointing to the file
     */
    @Override
    public abstract T getEntity(String uuid, RepositoryParam<?> hierarchyRepoParam);
}
