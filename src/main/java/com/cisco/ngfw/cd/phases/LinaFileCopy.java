/*
 * Copies the deployment's lina files from their deploy paths to their flash destinations, after
 * backing up the files now in startup flash into the temporary rollback directory. The file list
 * and the root directories come from the policy database named in the deployment context, and any
 * path flagged invalid stops the phase before anything is written. Once every copy succeeds, the
 * stored current-flash list is cleared and refilled through a Hibernate session, and checksums are
 * logged. Failures surface as exceptions that phaseExecute turns into a false result with error
 * details in the context, and the rollback phase set is chosen by platform.
 */
package com.cisco.ngfw.cd.phases;

import com.cisco.ngfw.AppLauncher;
import com.cisco.ngfw.cd.api.AbstractDeploymentPhase;
import com.cisco.ngfw.cd.api.Phase;
import com.cisco.ngfw.cd.error.FTDErrorsEnum;
import com.cisco.ngfw.cd.utility.DeploymentContext;
import com.cisco.ngfw.cd.utility.DeploymentHelper;
import com.cisco.ngfw.cd.utility.LinaHelper;
import com.cisco.ngfw.cd.utility.Phases;
import com.cisco.ngfw.configdispatcher.data.LinaFileInfo;
import com.cisco.ngfw.configdispatcher.deploymentdb.DeploymentDbHandler;
import com.cisco.ngfw.configdispatcher.enums.Constants;
import com.cisco.ngfw.configdispatcher.enums.EnumeratedLogTime;
import com.cisco.ngfw.configdispatcher.utils.FileOperations;
import com.cisco.ngfw.configdispatcher.utils.TimeUtils;
import com.cisco.ngfw.messages.MessageType;
import com.cisco.ngfw.utils.FileUtil;
import com.cisco.ngfw.utils.Util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.hibernate.Query;
import org.hibernate.Session;

public class LinaFileCopy extends AbstractDeploymentPhase
{
    private static Logger logger = Logger.getLogger(LinaFileCopy.class);

    /**
     * Starts true and is cleared only by the catch in phaseExecute; it is the value that method
     * returns.
     */
    protected boolean isLinaFileCopySuccess = true;

    @Override
    public boolean phaseExecute()
    {
        try {
            deploymentContext.getDeploymentStatusMsg().setPhase("LINAFILECOPY");
            copyFilesToLinaFlash(deploymentContext);
        } catch (Exception exp) {
            // Every failure inside copyFilesToLinaFlash lands here, including those that already
            // recorded FTD_LN_004 or FTD_CD_002 details, and FTD_LN_001 details are then recorded
            // with the exception message.
            isLinaFileCopySuccess = false;
            logger.error("Error in Lina file copy Phase", exp);
            String errorContent = "Error in Lina file copy phase due to  " + exp.getMessage();
            DeploymentHelper.setErrorDetailsinContext(FTDErrorsEnum.FTD_LN_001.getErrorCode(),
                    FTDErrorsEnum.FTD_LN_001.getErrorString(), errorContent, deploymentContext);
        }
        return isLinaFileCopySuccess;
    }

    @Override
    public void onError(String error, DeploymentContext context)
    {
        logger.error("Error During LinaFileCopy: " + error);
    }

    /**
     * Accepts every message; handleFtdEvent then only logs whether the event is ignorable for this
     * phase and takes no other action.
     */
    @Override
    public boolean canPhaseProcessEvent(MessageType msg)
    {
        return true;
    }

    @Override
    public void handleFtdEvent(MessageType msg)
    {
        boolean isIgnorableEvent = DeploymentHelper.shouldIgnoreEvent(Phases.LINAFILECOPY.toString(), msg);
        logger.info("isIgnorableEvent :::: " + isIgnorableEvent);
    }

    /**
     * Picks the rollback set by platform: the SSP_PLUS variant when Util.isKP() is true, otherwise
     * the plain lina file copy rollback set.
     */
    @Override
    public Map<String, List<Phase>> getRollbackPhases(DeploymentContext context)
    {
        if (Util.isKP()) {
            return DeploymentHelper.getRollbackPhases(context, "SSP_PLUS_LINA_FILE_COPY_ROLLBACK");
        }
        return DeploymentHelper.getRollbackPhases(context, "LINA_FILE_COPY_ROLLBACK");
    }

    /**
     * Steps run in a fixed order: check paths, back up startup flash, copy the deploy files, then
     * refresh the stored current-flash list and log checksums. Each failure is thrown as an
     * Exception after error details are put in the context, and the database connection is
     * released in the finally block on every path.
     */
    private void copyFilesToLinaFlash(DeploymentContext context) throws Exception
    {
        DeploymentDbHandler ddb = new DeploymentDbHandler();
        String dbName = Util.relocate(context.getPolicyDbPath());
        try {
            // The start time is recorded before connecting, but the end time below is set only
            // when the method finishes without throwing.
            TimeUtils.getInstance().setStartLogTime(EnumeratedLogTime.LINA_FILE_COPY_TIME);
            ddb.connect(dbName);
            List<LinaFileInfo> files = ddb.getLinaFileInfo();
            Map<String, Boolean> linaDeployRootDirMap = ddb.getLinaRootDir();

            // A null root-directory map is treated as empty so that its key set can still be
            // passed to the path check.
            if (linaDeployRootDirMap == null) {
                linaDeployRootDirMap = new HashMap<>();
            }

            // The file list, the database root directories and the /mnt/disk0/ prefix go to
            // LinaFileInfo.returnInvalidLinaPath; a null or empty result lets the phase go on,
            // while any entry stops it before backup or copy touches the disk.
            List<String> invalidPaths = LinaFileInfo.returnInvalidLinaPath(files, linaDeployRootDirMap.keySet(),
                    "/mnt/disk0/");
            boolean isCopySuccess = true;
            String failedSourceFile = null;
            String failedDestination = null;

            if (invalidPaths != null && !invalidPaths.isEmpty()) {
                logger.error("Lina file copy failed. invalid paths detected " + invalidPaths);
                String errorContent = "Lina file copy failed. invalid paths detected";
                DeploymentHelper.setErrorDetailsinContext(FTDErrorsEnum.FTD_LN_004.getErrorCode(),
                        FTDErrorsEnum.FTD_LN_004.getErrorString(), errorContent, context);

                String deploymentStatusMsglog = "Lina File Copy failure - Check if the lina files mentioned in the root directories" + invalidPaths;
                // The deployment status is marked failed, with the offending paths in its log,
                // before the exception is thrown.
                DeploymentHelper.populateFailedDeploymentStatusOnLinaCopyFail(context, deploymentStatusMsglog);
                throw new Exception(errorContent);
            }

            logger.info("Evaluating files to be backed up");
            // forceMkdir also creates missing parent directories, so the rollback directory exists
            // before any backup copy targets it.
            File tmpDir = new File(Constants.TEMP_ROLLBACK_DIR);
            if (!tmpDir.exists()) {
                logger.info(String.format(" making backup directory  %s ", Constants.TEMP_ROLLBACK_DIR));
                FileUtils.forceMkdir(tmpDir);
            }

            List<LinaFileInfo> filesAlreadyBackedUp = new ArrayList<>();
            boolean skipBackingUp = false;

            // A null listing from either flash query is replaced with an empty list so that the
            // loops below run zero times.
            List<LinaFileInfo> currentFilesInFlash = LinaHelper.getFilesFromCurrentFlash();
            if (currentFilesInFlash == null) {
                currentFilesInFlash = new ArrayList<>();
            }

            List<LinaFileInfo> startUpFilesInFlash = LinaHelper.getFilesFromStartupFlash();
            if (startUpFilesInFlash == null) {
                startUpFilesInFlash = new ArrayList<>();
            }
            logger.info(String.format(" files in startup flash are %s", startUpFilesInFlash));

            // A startup flash file counts as backed up when a file already exists at its lina path
            // appended under the rollback directory, so a backup kept from an earlier run is not
            // copied again.
            for (LinaFileInfo file : startUpFilesInFlash) {
                File f = new File(Constants.TEMP_ROLLBACK_DIR + File.separator + file.getLinaPath());
                if (f.exists()) {
                    logger.info(String.format("file %s already backed up", file.getLinaPath()));
                    filesAlreadyBackedUp.add(file);
                }
            }
            // filesAlreadyBackedUp only holds entries taken from startUpFilesInFlash, so
            // containsAll is true when every startup file was found in the backup directory; an
            // empty startup list also gives true and skips the backup.
            if (filesAlreadyBackedUp.containsAll(startUpFilesInFlash)) {
                skipBackingUp = true;
            }

            if (!skipBackingUp) {
                logger.info("Starting backup of lina flash files ");
                List<LinaFileInfo> filesToBeBackedUp = new ArrayList<>();
                filesToBeBackedUp.addAll(startUpFilesInFlash);
                // Only the startup files missing from the backup directory are copied; with three
                // startup files of which one is already backed up, two copies are made.
                filesToBeBackedUp.removeAll(filesAlreadyBackedUp);
                for (LinaFileInfo file : filesToBeBackedUp) {
                    logger.info(String.format(" copying file %s to %s ", file.getLinaPath(),
                            Constants.TEMP_ROLLBACK_DIR + File.separator + file.getLinaPath()));
                    FileOperations.copy(file.getLinaPath(),
                            Constants.TEMP_ROLLBACK_DIR + File.separator + file.getLinaPath());
                }
                logger.info("Backup of lina flash files complete.");
            }
            // A null or empty deployment file list skips copying, and the stored current-flash
            // list is left untouched.
            if (files != null && !files.isEmpty()) {
                logger.info("Start copy of files to lina flash ");
                for (LinaFileInfo file : files) {
                    String linaPath = file.getLinaPath();
                    String deployPath = file.getDeployPath();
                    // A deploy path that does not exist is skipped with an error log only and does
                    // not fail the phase.
                    boolean doesSrcExist = Files.exists(Paths.get(deployPath));
                    if (!doesSrcExist) {
                        logger.error("File: " + deployPath + " does not exist.Skipping copy of this file");
                        continue;
                    }
                    logger.info(String.format(" copying file %s to %s ", file.getDeployPath(), file.getLinaPath()));
                    isCopySuccess = FileOperations.copy(deployPath, linaPath, FileOperations.COPY.SYNC_FILE_TO_DISK);
                    logger.info("file copy status is :" + isCopySuccess);
                    // The first failed copy throws at once, so later files in the list are not
                    // copied and earlier ones stay in flash.
                    if (!isCopySuccess) {
                        failedSourceFile = file.getDeployPath();
                        failedDestination = file.getLinaPath();
                        String errorContent = "copying failed from src:" + failedSourceFile + " dest:" + failedDestination;
                        logger.error(errorContent);
                        DeploymentHelper.setErrorDetailsinContext(FTDErrorsEnum.FTD_LN_004.getErrorCode(),
                                FTDErrorsEnum.FTD_LN_004.getErrorString(), errorContent, context);
                        throw new Exception(errorContent);
                    }
                }

                // Reaching this point means no copy returned false, because a false result throws
                // above.
                if (isCopySuccess) {
                    logger.info("Copy of files to lina flash complete");
                    // The stored contents are cleared first and then refilled with the whole
                    // deployment list, so the table holds this deployment's entries instead of
                    // adding to the old ones.
                    deleteFilesFromCurrentFlash();
                    updateFileListToCurrentFlash(files);

                    logCheckSumOfCopiedFiles(files);
                }
            }
            TimeUtils.getInstance().setEndLogTime(EnumeratedLogTime.LINA_FILE_COPY_TIME);
            logger.trace("Deployment Time for Lina File Copy: "
                    + TimeUtils.getInstance().totalEndToEndTime(EnumeratedLogTime.LINA_FILE_COPY_TIME)
                    + " milliseconds");
        } catch (SQLException e) {
            // Only SQLException gets the database error code FTD_CD_002; it is rethrown as a plain
            // Exception that carries its message.
            logger.error("Could not connect to dB: " + dbName + " ", e);
            String errorContent = "Could not connect to dB:  " + e.getMessage();
            DeploymentHelper.setErrorDetailsinContext(FTDErrorsEnum.FTD_CD_002.getErrorCode(),
                    FTDErrorsEnum.FTD_CD_002.getErrorString(), errorContent, context);
            throw new Exception(errorContent);
        } finally {
            // Errors from disconnect are swallowed so they cannot replace the result or the
            // exception of the copy work.
            try {
                ddb.disconnect();
            } catch (@SuppressWarnings("unused") Throwable e) {
            }
        }
    }

    /**
     * Logs an md5 checksum and last-modified time for each copied file; an IOException for one
     * file is logged and the loop goes on, so checksum logging never fails the phase.
     */
    private void logCheckSumOfCopiedFiles(List<LinaFileInfo> fileList)
    {
        logger.info("Checksum of the copied lina files:");
        for (LinaFileInfo file : fileList) {
            Path targetFile = Paths.get(file.getLinaPath());
            try {
                // a directory destination holds the copied file under its source name
                if (Files.isDirectory(targetFile)) {
                    String srcFileName = Paths.get(file.getDeployPath()).getFileName().toString();
                    targetFile = Paths.get(file.getLinaPath(), srcFileName);
                }
                logger.info("file:" + targetFile.toString() + " checksum:" + FileUtil.md5Sum(targetFile.toString())
                        + " timestamp:" + targetFile.toFile().lastModified());
            } catch (IOException ex) {
                logger.error("Unable to find the md5sum of file:" + targetFile.toString());
            }
        }

    }

    /**
     * Saves each entry under the Hibernate entity name CurrentFlashContents in one transaction.
     * Any Throwable is logged and not rethrown, so a failed save leaves the phase result
     * unchanged, and the session is closed in finally on every path.
     */
    @SuppressWarnings("unchecked")
    private void updateFileListToCurrentFlash(List<LinaFileInfo> files)
    {
        Session session = AppLauncher.getSessionFactory().openSession();
        try {
            session.beginTransaction();
            for (LinaFileInfo file : files) {
                session.save("CurrentFlashContents", file);
            }
            session.getTransaction().commit();
            session.disconnect();
            logger.info(String.format("current flash updated with deployment db file entries %s", files));
        } catch (Throwable ex) {
            logger.error(ex);
        } finally {
            session.close();
        }
    }

    /**
     * Removes every CurrentFlashContents row with a bulk HQL delete in its own transaction and
     * returns the affected row count, or -1 when anything throws; errors are logged, not rethrown.
     */
    private int deleteFilesFromCurrentFlash()
    {
        Session session = AppLauncher.getSessionFactory().openSession();
        int result = -1;
        try {
            session.beginTransaction();
            org.hibernate.Query query = session.createQuery("delete CurrentFlashContents");
            result = query.executeUpdate();
            session.getTransaction().commit();
            session.disconnect();
            logger.info(String.format("current flash contents in database cleared"));
            return result;
        } catch (Throwable ex) {
            logger.error(ex);
            return result;
        } finally {
            session.close();
        }
    }
}
