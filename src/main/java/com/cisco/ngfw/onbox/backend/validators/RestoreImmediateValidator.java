/*
 * Validates an immediate restore request from a named backup archive. validateCreate looks up the
 * archive record for the requesting user and stores its location in the backupLocation field. It
 * then runs the base validation and refuses the restore in HA mode or when HA status cannot be
 * read, then checks restore prerequisites, confirms the archive file exists, extracts its manifest
 * and checks its compatibility. Early failures return at once, while the last three checks
 * accumulate messages. Update and delete run the base create checks and then add an invalid-action
 * message, so they never pass.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.backend.jobs.RestoreImmediateJob;
import com.cisco.ngfw.onbox.backend.repositories.ArchivedBackupRepository;
import com.cisco.ngfw.onbox.backend.repositories.HAStatusRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.services.BackupRestoreUtils;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.ArchivedBackup;
import com.cisco.ngfw.onbox.models.RestoreImmediate;
import com.cisco.ngfw.onbox.models.ha.HAStatus;
import com.cisco.ngfw.onbox.relations.ActionType;
import com.cisco.ngfw.onbox.utils.NGFWFileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class RestoreImmediateValidator extends JobExecutionImmediateValidator<RestoreImmediate> {

    /**
     * Written by validateCreate from the archive record's location label and read by the later
     * steps of the same call; being instance state, it keeps the last value between calls.
     */
    String backupLocation;

    /**
     * Used only for the manifest compatibility check.
     */
    @Autowired
    protected BackupRestoreUtils backupRestore;

    @Autowired
    private HAStatusRepository haStatusRepository;
    private static Logger logger = LoggerFactory.getLogger(RestoreImmediateValidator.class);

    @Autowired
    private ArchivedBackupRepository archivedBackupRepository;

    /**
     * Used to call populateArchivedBackups when an archive cannot be found.
     */
    @Autowired
    protected BackupRestoreUtils backupRestoreUtils;

    @Override
    protected List<MessageData> validateCreate(ActionType action, RestoreImmediate entity,
                                               ManagementEntityValidationContext context) {
        RepositoryParam param = new RepositoryParam().userName(entity.getUser());
        ArchivedBackup archivedBackup = archivedBackupRepository.getObjectByArchiveName(ArchivedBackup.class, entity.getArchiveName(), param);

        // With no matching record, only the not-found message is returned: base validation is
        // skipped, and populateArchivedBackups is called before returning.
        if(null == archivedBackup) {
            logger.error("The archive cannot be found:" + entity.getArchiveName());
            List<MessageData> constraintViolations = new ArrayList<>(1);
            constraintViolations.add(new MessageData("VAL.diskFileNotFound",
                new String[] {entity.getArchiveName()}));
            backupRestoreUtils.populateArchivedBackups();
            return constraintViolations;
        }

        backupLocation = archivedBackup.getBackupLocation().getLabel();

        List<MessageData> constraintViolations = super.validateCreate(action, entity, context);
        // Reads the HA status entity with id "default"; an IllegalArgumentException from inHA is
        // turned into a retrieval-failure message instead of propagating.
        HAStatus haStatus = haStatusRepository.getEntity("default", new RepositoryParam());
        try {
            if (HAStatusRepository.inHA(haStatus)) {
                constraintViolations.add(new MessageData("VAL.cannotRestoreInHAMode"));
                return constraintViolations;
            }
        } catch(IllegalArgumentException e) {
                logger.error("An Exception occurred while checking if current node is in HA mode", e);
                constraintViolations.add(new MessageData("VAL.cannotRetrieveHAStatus"));
                return constraintViolations;
           }

        // Any messages from the static prerequisite check end validation here, after being added
        // to the list.
        List<MessageData> restorePrerequite = RestoreImmediateJob.validateRestorePrerequisite();
        if(!restorePrerequite.isEmpty()) {
            constraintViolations.addAll(restorePrerequite);
            return constraintViolations;
        }

        // Unlike the earlier checks, a missing archive does not return, so extraction still runs
        // and may add an invalid-backup message as well.
        if(false == BackupRestoreUtils.backupArchiveExists(backupLocation, entity.getArchiveName())) {
            logger.error("Unable to find a Backup file matching the request.");
            constraintViolations.add(new MessageData("VAL.backupDoesNotExist",
                    new String[]{entity.getArchiveName()}));
            backupRestoreUtils.populateArchivedBackups();
        }

        File manifestFile = null;
        try {
        // Looks for entries of <backupLocation>/<archiveName>.tar matching the pattern: a 14-digit
        // number not starting with 0, ".NGFW_backup.", a label starting with a letter, digit or
        // underscore, then ".manifest", e.g. "12345678901234.NGFW_backup.daily_1.manifest". A
        // manifest is chosen only when exactly one file comes back; none or several leave it null,
        // and the compatibility check is then skipped with no message.
        File file = new File(backupLocation + "/" + entity.getArchiveName() + ".tar");
        String pattern = "[1-9][0-9]{13}\\.NGFW_backup\\.[a-zA-Z0-9_][a-zA-Z0-9_+-]*\\.manifest";
        List<File> backupFileList = NGFWFileUtils.extractTarArchive(file, backupLocation, false, pattern);
            if(backupFileList != null && backupFileList.size() == 1) {
                manifestFile = backupFileList.get(0);
            }
        } catch (Exception e){
            logger.error("Cannot find the manifest file inside the backup file." + e);
            manifestFile = null;
            constraintViolations.add(new MessageData("VAL.invalidBackupFile"));
            if( e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
        }

        if (null != manifestFile && !backupRestore.isValidBackupManifestFile(manifestFile)) {
            logger.error("The backup file is incompatible with the current system.");
            constraintViolations.add(new MessageData("VAL.incompatibleBackupFile"));
        }

        return constraintViolations;
    }

    @Override
    protected List<MessageData> validateUpdate(ActionType action, RestoreImmediate entity,
                                               ManagementEntityValidationContext context) {
        // Runs the base create checks, then adds an invalid-action message naming the action.
        List<MessageData> constraintViolations = super.validateCreate(action, entity, context);
        logger.error("Invalid action:" + action.toString());
        MessageData messageData = new MessageData("VAL.invalidAction", new String[]{action.toString()});
        constraintViolations.add(messageData);

        return constraintViolations;
    }

    @Override
    protected List<MessageData> validateDelete(ActionType action, RestoreImmediate entity,
                                               ManagementEntityValidationContext context) {
        List<MessageData> constraintViolations = super.validateCreate(action, entity, context);

        logger.error("Invalid action:" + action.toString());
        MessageData messageData = new MessageData("VAL.invalidAction", new String[]{action.toString()});
        constraintViolations.add(messageData);

        return constraintViolations;
    }
}
