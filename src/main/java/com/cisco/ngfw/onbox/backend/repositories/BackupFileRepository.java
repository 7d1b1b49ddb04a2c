/*
 * Resolves a downloadable backup archive from its file name. The name is checked against a fixed
 * pattern, and the archived backup record with that archive name supplies the storage directory.
 * The returned entity points at that directory's .tar file of the same name.
 */
package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.ArchivedBackup;
import com.cisco.ngfw.onbox.models.BackupFile;

import java.io.File;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

@Component
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class BackupFileRepository extends FileDownloadRepository<BackupFile> {

    @Value("${backupFiles.location}")
    public String backupFilePrefix;

    @Autowired
    private ArchivedBackupRepository archivedBackupRepository;

    @Override
    public BackupFile getEntity(String fileName, RepositoryParam<?> hierarchyRepoParam) {

        // File name: 14-digit timestamp, ".NGFW_backup." and a backup mode suffix
        if (fileName.matches("[1-9][0-9]{13}\\.NGFW_backup\\.[a-zA-Z0-9_][a-zA-Z0-9_+-]*")) {
            ArchivedBackup archivedBackup = archivedBackupRepository.getObjectByArchiveName(ArchivedBackup.class,
                    fileName, hierarchyRepoParam);
            String backupLocation = archivedBackup.getBackupLocation().getLabel();

            BackupFile backupEntity = new BackupFile();

            // appending TAR file format with the file name
            File file = new File(backupLocation + "/" + fileName + ".tar");
            backupEntity.setFile(file);
            return backupEntity;
        } else
            throw new ApplicationException(new MessageData("VAL.invalidFileName", new String[0]));
    }

}
