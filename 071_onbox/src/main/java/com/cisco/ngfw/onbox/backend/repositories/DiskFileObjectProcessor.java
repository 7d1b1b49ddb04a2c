/*
 * Deletes files in the configured upload directory that no database record names, but keeps recent
 * ones for a grace period. removeOrphanDiskFiles lists the root's direct children and asks the
 * supplied DiskFileObjectQuerier for every DiskFileObject, whatever its state. It deletes each
 * regular file whose name none of them carries and whose age has reached orphanFileTimeMillis;
 * subdirectories are only logged.
 */
package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.models.DiskFileObject;

import java.io.File;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class DiskFileObjectProcessor {
    private Logger logger = LoggerFactory.getLogger(DiskFileObjectProcessor.class);
    @Value("${DiskFileObject.location}")
    String rootDir;

    // how long to wait before deleting an orphan file [30 mins]
    @Value("${DiskFileObject.orphan.file.time.millis}")
    long orphanFileTimeMillis = 1800000;
    /**
     * Interface that DiskFileObjectRepositories must implement
     */
    public interface DiskFileObjectQuerier {
        /**
         * Returns all disk file objects, regardless of their state.
         */
        Collection<DiskFileObject> getAllDiskFileObjectsIgnoreState();
    }

    /**
     * Delete any disk files that are no longer in database.
     */
    public void removeOrphanDiskFiles(DiskFileObjectQuerier dbQuerier) {
        File root = new File(rootDir);
        if (!root.exists()) {
            return;
        }
        // listFiles returns null when the path is not a readable directory; in that case, or when
        // it is empty, the database is never queried.
        File[] files = root.listFiles();
        if (files == null || files.length == 0) {
            return;
        }
        Collection<DiskFileObject> allDiskFileObjectsIgnoreState = dbQuerier.getAllDiskFileObjectsIgnoreState();
        // Matching is by bare file name only, and duplicate names collapse in the set.
        Set<String> fileNamesReferenced = new HashSet<>(allDiskFileObjectsIgnoreState.size());
        for (DiskFileObject obj : allDiskFileObjectsIgnoreState) {
            fileNamesReferenced.add(obj.getDiskFileName());
        }

        for (File file : files) {
            if (!file.isFile()) {
                logger.warn("Non-file item found: {}", file.getAbsolutePath());
            } else {
                String fileName = file.getName();
                if (!fileNamesReferenced.contains(fileName)) {
                    Date now = new Date();
                    // Example: a file modified 10 minutes ago has age 600000, below the 1800000
                    // default, so it is kept; at 45 minutes (2700000) it is deleted.
                    if(now.getTime() - file.lastModified() < orphanFileTimeMillis) {
                        logger.info("Do not delete orphan file as it's in grace period: {}", file.getAbsolutePath());
                        continue;
                    }

                    logger.info("Deleting orphan uploaded file: {}", file.getAbsolutePath());
                    // delete reports failure by returning false rather than throwing, so a failed
                    // deletion is only logged and the loop continues.
                    boolean result = file.delete();
                    if (!result) {
                        logger.warn("Failed to delete orphan uploaded file: {}", file.getAbsolutePath());

                    }
                }
            }
        }
    }
}
