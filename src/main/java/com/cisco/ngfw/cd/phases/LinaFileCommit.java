/*
 * Finishes a Lina deployment by pruning unreferenced files from Lina flash and recording the
 * current flash contents as the startup contents. commitLinaFileData first runs cleanupLinaFlash,
 * which reads the policy database for the files to keep and the root directories to prune. It then
 * replaces all StartupFlashContents rows with copies of the CurrentFlashContents rows in one
 * Hibernate transaction and removes the temporary rollback directory. phaseExecute also marks
 * single-device Lina-only deployments as successful.
 */
package com.cisco.ngfw.cd.phases;

import com.cisco.ngfw.AppLauncher;
import com.cisco.ngfw.cd.api.AbstractDeploymentPhase;
import com.cisco.ngfw.cd.utility.DeploymentContext;
import com.cisco.ngfw.configdispatcher.data.LinaFileInfo;
import com.cisco.ngfw.configdispatcher.deploymentdb.DeploymentDbHandler;
import com.cisco.ngfw.configdispatcher.enums.Constants;
import com.cisco.ngfw.configdispatcher.enums.EnumeratedDeploymentModes;
import com.cisco.ngfw.configdispatcher.enums.EnumeratedDeploymentTypes;
import com.cisco.ngfw.configdispatcher.utils.FileOperations;
import com.cisco.ngfw.messages.DeploymentStatus;
import com.cisco.ngfw.messages.MessageType;
import com.cisco.ngfw.utils.Util;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.hibernate.Query;
import org.hibernate.Session;

public class LinaFileCommit extends AbstractDeploymentPhase {

    @Override
    public boolean phaseExecute() {
        deploymentContext.getDeploymentStatusMsg().setPhase("LINAFILECOMMIT");

        try {
            commitLinaFileData();

            // Errors in cleanupLinaFlash and inside the session's try block are logged there and
            // not rethrown, so they do not prevent this status update.
            if (deploymentContext.getDeploymentMode() == EnumeratedDeploymentModes.SINGLE_DEVICE_MODE
                    && deploymentContext.getDeploymentType() == EnumeratedDeploymentTypes.LINA_ONLY_DEPLOYMENT) {
                deploymentContext.setDeploymentStatus(DeploymentStatus.Status.SUCCESS.toString());
            }
        } catch (Exception ex) {
            logger.error("error during lina file commit", ex);
        }

        // The phase returns true even when the steps above failed.
        return true;
    }

    @Override
    public void onError(String error, DeploymentContext context) {
        logger.error(error);
    }

    @Override
    public void handleFtdEvent(MessageType msg) {

    }

    @Override
    public boolean canPhaseProcessEvent(MessageType msg) {
        // This phase accepts no FTD events.
        return false;
    }

    public void commitLinaFileData() {
        // Flash cleanup runs before the database copy and uses its own database connection.
        cleanupLinaFlash();

        Session session = AppLauncher.getSessionFactory().openSession();
        try {
            // All startup rows are deleted first, so the table ends up mirroring the current
            // contents, or empty if there are none.
            session.beginTransaction();
            Query query = session.createQuery("delete StartupFlashContents");
            query.executeUpdate();

            query = session.createQuery("from CurrentFlashContents");
            List<LinaFileInfo> entries = query.list();

            if (entries != null && !entries.isEmpty()) {
                for (LinaFileInfo entry : entries) {
                    // Each row is copied into a new LinaFileInfo and saved under the
                    // StartupFlashContents entity name.
                    LinaFileInfo startupEntry = new LinaFileInfo(entry);
                    session.save("StartupFlashContents", startupEntry);
                }
            }

            // The temporary rollback directory is removed only after the commit succeeds. Any
            // Throwable skips that removal, is logged, and is swallowed.
            session.getTransaction().commit();
            session.disconnect();
            logger.info("startup flash contents in database cleared");
            // remove the temp rollback directory
            FileOperations.removeDirectory(Constants.TEMP_ROLLBACK_DIR);
        } catch (Throwable ex) {
            logger.error(ex);
        } finally {
            // The session is closed on every path.
            session.close();
        }
    }

    private void cleanupLinaFlash() {
        logger.trace("Cleaning up non referred files in lina Flash");
        DeploymentDbHandler ddb = new DeploymentDbHandler();
        // The database connection uses the relocated policy database path from the deployment
        // context.
        String dbName = Util.relocate(getDeploymentContext().getPolicyDbPath());

        try {
            ddb.connect(dbName);

            List<LinaFileInfo> files = ddb.getLinaFileInfo();
            List<String> filesToRetain = LinaFileInfo.getLinaPathList(files);

            Map<String, Boolean> rootDirMap = ddb.getLinaRootDir();

            for (Map.Entry<String, Boolean> rootDir : rootDirMap.entrySet()) {
                // A trailing separator is added before the path is built. Directories equal to
                // LINA_FLASH_LOCATION are skipped.
                Path deleteDir = Paths.get(
                        rootDir.getKey().endsWith(File.separator) ? rootDir.getKey() : rootDir.getKey() + File.separator);
                if (deleteDir.equals(Constants.LINA_FLASH_LOCATION)) {
                    logger.debug("skipping cleanup of " + deleteDir);
                    continue;
                }
                boolean deleteDirFlag = rootDir.getValue();
                // A true flag prunes the directory with no retain list. A false flag keeps only
                // the listed files under it.
                if (deleteDirFlag) {
                    FileOperations.deleteFilesNotMatching(deleteDir.toFile(), null);
                } else {
                    List<String> filesToRetainForDir = new ArrayList<String>();
                    for (String file : filesToRetain) {
                        // Files are kept by string prefix. For directory "/a/b" and retained paths
                        // "/a/b/x.txt" and "/c/y", only "/a/b/x.txt" is kept.
                        if (file.startsWith(deleteDir.toString())) {
                            filesToRetainForDir.add(file);
                        }
                    }
                    FileOperations.deleteFilesNotMatching(deleteDir.toFile(), filesToRetainForDir);
                }
            }

        } catch (Exception e) {
            // Failures are logged and not rethrown, and the database is disconnected on every
            // path.
            logger.error("Unexpected exception", e);
        } finally {
            ddb.disconnect();
        }
    }
}
