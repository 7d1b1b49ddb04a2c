/*
 * These are shared write hooks for entities backed by a file under the DiskFileObject.location
 * directory. Before a create or edit, the handler stores the MD5 checksum of the named file on the
 * entity. After a delete or edit, it asks DiskFileObjectProcessor to remove disk files that are no
 * longer referenced. Subclasses fix the entity type.
 */
package com.cisco.ngfw.onbox.backend.repositories.dbeventhandlers;

import com.cisco.ngfw.onbox.backend.repositories.DiskFileObjectProcessor;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.models.DiskFileObject;
import com.cisco.ngfw.onbox.utils.NGFWFileUtils;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;

public abstract class DiskFileObjectDbEventHandlerBase<T extends DiskFileObject> implements ConfigEntityDbEventHandler<T> {
    /**
     * The root directory is joined with each entity's disk file name to locate its file.
     */
    @Value("${DiskFileObject.location}")
    protected String rootDir;

    private DiskFileObjectProcessor diskFileObjectProcessor;

    @Autowired
    public void setDiskFileObjectProcessor(DiskFileObjectProcessor diskFileObjectProcessor) {
        this.diskFileObjectProcessor = diskFileObjectProcessor;
    }

    @Override
    public void afterDbWriteEvent(T entity, DbEventParams dbEventParams, RepositoryParam repositoryParam) {
        // Only DEL and EDIT can leave files unreferenced, so CREATE and every other event type do
        // nothing here.
        switch (dbEventParams.getDbEventType()) {
            case DEL:
            case EDIT:
                // Remove orphan ones as a result of delete or edit
                diskFileObjectProcessor.removeOrphanDiskFiles();
                break;
            default:
                break;
        }
    }

    private static Logger logger = LoggerFactory.getLogger(AnyConnectClientProfileDbEventHandler.class);

    @Override
    public void beforeDbWriteEvent(T entity, DbEventParams dbEventParams, RepositoryParam repositoryParam) {
        logger.debug("entering beforeDbWriteEvent for DiskFileObjectDbEventHandler(" + entity.getClass().getSimpleName() + ")");

        updateMd5Checksum(entity, dbEventParams, repositoryParam);

        logger.debug("leaving beforeDbWriteEvent for DiskFileObjectDbEventHandler(" + entity.getClass().getSimpleName() + ")");
    }

    private void updateMd5Checksum(T entity, DbEventParams dbEventParams, RepositoryParam repositoryParam) {
        DbEventParams.DbEventType dbEvent = dbEventParams.getDbEventType();
        // Deletes never recompute the checksum.
        if (DbEventParams.DbEventType.CREATE == dbEvent || DbEventParams.DbEventType.EDIT == dbEvent) {
            // A null or blank file name becomes empty and skips the checksum, which leaves the
            // entity's existing checksum unchanged.
            String diskFileName = entity.getDiskFileName() == null ? "" : entity.getDiskFileName().trim();
            if (diskFileName.length() > 0) {
                File file = new File(rootDir, diskFileName);
                // A missing file or a directory also leaves the checksum as it was instead of
                // raising an error.
                if (file.exists() && file.isFile()) {
                    String md5Checksum = NGFWFileUtils.getMd5Checksum(file);
                    entity.setMd5Checksum(md5Checksum);
                }
            }
        }
    }
}
