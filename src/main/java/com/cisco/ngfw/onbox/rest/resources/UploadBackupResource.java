/*
 * Accepts an uploaded backup archive, stores it in the backup directory and turns it into a named
 * backup entry. downloadFile rejects names that would land outside that directory, purges the
 * oldest backup and checks free space. It then writes the upload under a dot-prefixed temporary
 * name and hands it to processBackupFile, which reads the archive's manifest and renames the file
 * after it; the archive list is refreshed afterwards. Any failure after the name check deletes the
 * temporary file and reaches the caller as a Restlet ResourceException.
 */
package com.cisco.ngfw.onbox.rest.resources;

import com.cisco.ngfw.onbox.annotations.ApiFileTransfer;
import com.cisco.ngfw.onbox.backend.services.BackupRestoreUtils;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.UploadBackupStatus;
import com.cisco.ngfw.onbox.models.enums.BackupLocation;
import com.cisco.ngfw.onbox.utils.NGFWFileUtils;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.commons.fileupload.FileItem;
import org.restlet.data.Status;
import org.restlet.resource.ResourceException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope makes the Spring context create a new instance on each lookup, so the fields
 * below are not shared between lookups.
 */
@Component
@Scope("prototype")
@ApiFileTransfer(upload = true)
public class UploadBackupResource extends FileUploadResource<UploadBackupStatus> {
    /**
     * Directory that receives the upload and into which the manifest is extracted; it is set from
     * the default backup location and is not changed in this class.
     */
    private String backupPath = BackupLocation.DEFAULT.getLabel();

    /**
     * Bytes kept free for other disk writes; the upload must fit in the usable space minus this
     * amount.
     */
    @Value("${DiskFileObject.location.diskSpaceThreshold.bytes}")
    private Long diskSpaceThreshold;

    @Autowired
    protected BackupRestoreUtils backupRestore;

    private Logger logger = LoggerFactory.getLogger(UploadBackupResource.class);

    /**
     * Process upload request
     * 
     * @param fileItem
     *            - file item received in the request
     * @param serviceParam
     *            - service parameter contains user info
     */
    @Override
    public String downloadFile(FileItem fileItem, ServiceParam serviceParam) {

        if (fileItem != null) {

            final String fileName = fileItem.getName();
            // The leading dot gives the upload a temporary name until processBackupFile renames it
            // after its manifest; for example "b.tar" is first written as ".b.tar" in the backup
            // directory.
            File outFile = new File(backupPath + "/." + fileName);
            File backupDir = new File(backupPath);
            // A name with path parts such as "../x" or "sub/x" has a canonical parent other than
            // the backup directory, so it is rejected with 400 before anything is written.
            if (!isDirectChildOf(outFile, backupDir)) {
                logger.error("Invalid backup file name");
                throw new ResourceException(Status.CLIENT_ERROR_BAD_REQUEST);
            }
            try {
    
                // Purging runs before the space check so that the space it frees counts toward
                // that check.
                backupRestore.purgeOldestFile();
    
                logger.info("Uploaded file is of size {} bytes.  Disk has {} space available. {} are reserved for other io.",
                        fileItem.getSize(), backupDir.getUsableSpace(), diskSpaceThreshold);
    
                // Perform a simple attempt at making sure there is enough space. Note: someone else could write to the location while
                // we are writing.
                if(backupDir.getUsableSpace() - diskSpaceThreshold < fileItem.getSize()) {
                    // Example: with 10 GB usable and 1 GB reserved, a 9.5 GB upload is refused
                    // with 507 because 9 GB is less than 9.5 GB.
                    logger.error("Insufficient disk space");
                    throw new ResourceException(Status.SERVER_ERROR_INSUFFICIENT_STORAGE);
                }              
    
                fileItem.write(outFile);
                // Must follow the write because it extracts from the file on disk; the archive
                // list is refreshed only after processing returns.
                processBackupFile(outFile);
                backupRestore.populateArchivedBackups();
                return fileName;
            } catch (ResourceException e) {
                // Both handlers delete the file under its temporary name; every exception in
                // processBackupFile is thrown before its rename, so this removes the partial
                // upload.
                outFile.delete();
                logger.error("Error write to file " + e.getMessage());
                throw e;
            } catch (Exception e) {
                outFile.delete();
                logger.error("error write to file " + e.getMessage());
                // An interrupt arrives here as a plain Exception, so the thread's interrupt flag
                // is set again before the 500 is thrown.
                if (e instanceof InterruptedException) {
                    Thread.currentThread().interrupt();
                }
                throw new ResourceException(Status.SERVER_ERROR_INTERNAL);
            }
        } else {
            logger.error("file not found");
            throw new ResourceException(Status.SERVER_ERROR_INTERNAL);
        }
    }

    /**
     * Compares canonical paths, which resolve "." and ".." segments and symbolic links; an
     * IOException while resolving counts as not a child.
     */
    private boolean isDirectChildOf(File file, File dir) {
        try {
            return dir.getCanonicalFile().equals(file.getCanonicalFile().getParentFile());
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Process uploaded back file
     * 
     * @param outFile
     *            - uploaded backup file
     */
    private void processBackupFile(final File outFile) {
        // First, check if the file is a valid tar file and look for the
        // manifest file, then rename the backup file after the manifest file name
        final String manifestRegex = "[1-9][0-9]{13}\\.NGFW_backup\\.[a-zA-Z0-9_][a-zA-Z0-9_+-]*\\.manifest"; // only the manifest file is extracted
        // Only an entry named like a manifest is extracted: fourteen digits not starting with
        // zero, ".NGFW_backup.", a name of letters, digits, underscores, plus or minus signs, then
        // ".manifest", for example "12345678901234.NGFW_backup.box_1.manifest".
        try {
            List<File> backupFileList = NGFWFileUtils.extractTarArchive(outFile, backupPath, false, manifestRegex);
            // Exactly one matching entry is required; no match, several matches or a null list all
            // count as an invalid backup.
            if (backupFileList != null && backupFileList.size() == 1) {
                File outputFile = (backupFileList.get(0));
                if (!backupRestore.isValidBackupManifestFile(outputFile)) {
                    logger.error("Backup Manifest file is not in correct format. The uploaded backup file is incompatible with the device");
                    MessageData msgData = new MessageData("VAL.incompatibleBackupFile",
                            new String[] {});
                    throw new ResourceException(Status.SERVER_ERROR_INTERNAL.getCode(), msgData.getMessage(), msgData.getMessage());
                }
                // strip the ".manifest" suffix
                final String tmpName = outputFile.getName().substring(0, outputFile.getName().length() - 9);
                // Removing the nine characters of ".manifest" and adding ".tar" turns
                // "12345678901234.NGFW_backup.box_1.manifest" into
                // "12345678901234.NGFW_backup.box_1.tar" in the backup directory.
                String tarFileName = tmpName + ".tar";
                File tarFile = new File(backupPath, tarFileName);
                outFile.renameTo(tarFile);
            } else {
                logger.error("Cannot find manifest file");
                MessageData msgData = new MessageData("VAL.invalidBackupFile",
                        new String[] {});
                throw new ResourceException(Status.SERVER_ERROR_INTERNAL.getCode(), msgData.getMessage(), msgData.getMessage());
            }
        } catch (ResourceException e) {
            // Both ResourceExceptions thrown above land here and are rethrown as an incompatible
            // backup error whose description appends the original message after a dash.
            logger.error("Attempting to upload an invalid file(1):" + e.getMessage());
            MessageData msgData = new MessageData("VAL.incompatibleBackupFile",
                    new String[] {});
            throw new ResourceException(Status.SERVER_ERROR_INTERNAL.getCode(), msgData.getMessage(), msgData.getMessage() + "-"
                    + e.getMessage());
        } catch (Exception e) {
            // An interrupt only restores the thread's interrupt flag and returns without throwing,
            // so downloadFile goes on to refresh the archive list.
            if (!(e instanceof InterruptedException)) {
                logger.error("Attempting to upload an invalid file(2):" + e.getMessage());
                MessageData msgData = new MessageData("VAL.incompatibleBackupFile",
                        new String[] {});
                throw new ResourceException(Status.SERVER_ERROR_INTERNAL.getCode(), msgData.getMessage(), msgData.getMessage() + "-"
                        + e.getMessage());
            } else {
                logger.info("Upload of backup file interrupted");
                Thread.currentThread().interrupt();
            }
        }
    }
}
