/*
 * Deletes uploaded file-list files that no CleanList or CustomDetectionList refers to, running
 * each time a deployment completes. A file counts as referenced when its name equals an object's
 * uuid, an underscore and the object's name. Any other regular file in the configured directory is
 * deleted. Subdirectories and other non-file entries are logged and left in place.
 */
package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.models.filepolicy.CleanList;
import com.cisco.ngfw.onbox.models.filepolicy.CustomDetectionList;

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

/**
 * Class responsible for removing orphan file-list files
 */
@Component
public class FileListProcessor implements DeploymentStatusListener {

    @Value("${fileList.location}")
    protected String fileListPath;

    @Autowired
    private ConfigurationEntityRepository configurationEntityRepository;

    private static Logger logger = LoggerFactory.getLogger(FileListProcessor.class);


    /**
     * Removes all orphan (not referenced by any CleanList, CustomDetectionList) file-list files
     */
    public void removeOrphanFileLists() {
        File root = new File(fileListPath);
        // A missing or empty directory returns before any repository query is made.
        if (!root.exists()) {
            return;
        }
        File[] files = root.listFiles();
        if (files == null || files.length == 0) {
            return;
        }

        // The lists are fetched as system-user with zero reference levels; only uuid and name are
        // read below.
        RepositoryParam param = new RepositoryParam().userName("system-user").numRefLevels(0);
        Collection<CleanList> cleanLists = configurationEntityRepository.getAllObjectsOfType(CleanList.class, param);
        Collection<CustomDetectionList> detectionLists = configurationEntityRepository.getAllObjectsOfType(CustomDetectionList.class, param);

        Set<String> fileNamesReferenced = new HashSet<>(cleanLists.size());
        for (CleanList obj : cleanLists) {
            // For example, uuid abc with name list.txt gives abc_list.txt, which must match the
            // file name on disk for the file to be kept.
            fileNamesReferenced.add(obj.getUuid() + "_" + obj.getName());
        }
        for (CustomDetectionList obj : detectionLists) {
            fileNamesReferenced.add(obj.getUuid() + "_" + obj.getName());
        }
        fileDeletion(fileNamesReferenced, files);
    }

    public void fileDeletion(Set<String> fileNamesReferenced, File[] files) {
        for (File file : files) {
            if (!file.isFile()) {
                logger.error("Non-file item found: {}", file.getAbsolutePath());
                continue;
            }
            String fileName = file.getName();
            if (!fileNamesReferenced.contains(fileName)) {
                // file orphan, delete it
                Date now = new Date();

                logger.info("Deleting orphan uploaded file: {}", file.getAbsolutePath());
                // A failed delete is only logged; no exception is thrown, and the loop moves on to
                // the next file.
                boolean result = file.delete();
                if (!result) {
                    logger.error("Failed to delete orphan uploaded file: {}", file.getAbsolutePath());
                }
                continue;
            }
        }
    }

    @Override
    public void onDeploymentComplete() {
        removeOrphanFileLists();
    }

    @Override
    public void onDeploymentAbort() {
        // no-op
    }
}
