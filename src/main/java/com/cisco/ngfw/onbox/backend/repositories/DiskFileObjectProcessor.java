/*
 * Deletes files in the upload directory that no DiskFileObject refers to, once a deployment
 * completes or aborts. Each cleanup lists the directory, loads every DiskFileObject through the
 * configuration repository and collects their disk file names plus one fixed name that must always
 * stay. It then deletes every regular file that is not in that set and is older than the grace
 * period. Subdirectories are logged and kept, and a failed delete is only logged.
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
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class DiskFileObjectProcessor implements DeploymentStatusListener {

    @Autowired
    private ConfigurationEntityRepository configurationEntityRepository;

    private Logger logger = LoggerFactory.getLogger(DiskFileObjectProcessor.class);

    @Value("${DiskFileObject.location}")
    String rootDir;

    /**
     * Grace period in milliseconds. The injected property value replaces the 30-minute default
     * written here.
     */
    @Value("${DiskFileObject.orphan.file.time.millis}")
    long orphanFileTimeMillis = 1000*60*30; //30 min

    //This method deletes the files in the rootDir directory that are not referenced by any DiskFileObject.
    public void removeOrphanDiskFiles() {
        File root = new File(rootDir);
        if (!root.exists()) {
            return;
        }

        // listFiles returns null when the path is not a directory or cannot be read, so null and
        // an empty directory both end the cleanup before any repository query.
        File[] files = root.listFiles();
        if (files == null || files.length == 0) {
            return;
        }

        // Zero reference levels are enough here, since only getDiskFileName is read from each
        // result.
        RepositoryParam param = new RepositoryParam().userName("system-user").numRefLevels(0);
        Collection<DiskFileObject> allDiskFileObjectsIgnoreState =
                configurationEntityRepository.getAllObjectsOfType(DiskFileObject.class, param);

        // The extra slot makes room for the fixed file name added next.
        Set<String> fileNamesReferenced = new HashSet<>(allDiskFileObjectsIgnoreState.size() + 1);
        //special file, reference by numerous <page> in the clientprofile model. should not be deleted.
        fileNamesReferenced.add("defaultClientProfile.xml");
        for (DiskFileObject obj : allDiskFileObjectsIgnoreState) {
            fileNamesReferenced.add(obj.getDiskFileName());
        }

        for (File file : files) {
            if (!file.isFile()) {
                logger.warn("Non-file item found: {}", file.getAbsolutePath());
                continue;
            }

            String fileName = file.getName();
            if (!fileNamesReferenced.contains(fileName)) {
                Date now = new Date();
                // Files that were recently written are kept. For example, with a 30-minute grace
                // period, an unreferenced file modified 10 minutes ago stays until a later
                // cleanup.
                if (now.getTime() - file.lastModified() < orphanFileTimeMillis) {
                    logger.info("Do not delete orphan file as it's in grace period: {}", file.getAbsolutePath());
                    continue;
                }

                //the file is an orphan file
                logger.info("Deleting orphan uploaded file: {}", file.getAbsolutePath());
                boolean result = file.delete();
                if (!result) {
                    logger.warn("Failed to delete orphan uploaded file: {}", file.getAbsolutePath());
                }
            }
        }
    }

    @Override
    public void onDeploymentComplete() {
        removeOrphanDiskFiles();
    }

    @Override
    public void onDeploymentAbort() {
        removeOrphanDiskFiles();
    }
}
