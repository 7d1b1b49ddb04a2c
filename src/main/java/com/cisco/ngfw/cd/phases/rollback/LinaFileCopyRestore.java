/*
 * Restores Lina flash files to the set recorded for startup flash. rollbackLinaFileData deletes
 * the files listed for current flash from disk and clears the CurrentFlashContents table. It then
 * copies each startup-listed file back from the temporary rollback directory when a backup exists
 * and writes a current-flash row for it, with the table changes in one Hibernate transaction. The
 * rollback directory is removed only after a successful commit. Any exception is logged and
 * appended to the deployment status, not rethrown. phaseExecute marks the Lina config status as
 * failure first, then runs the restore.
 */
package com.cisco.ngfw.cd.phases.rollback;

import com.cisco.ngfw.AppLauncher;
import com.cisco.ngfw.cd.api.AbstractDeploymentPhase;
import com.cisco.ngfw.cd.api.Phase;
import com.cisco.ngfw.cd.utility.DeploymentContext;
import com.cisco.ngfw.cd.utility.DeploymentHelper;
import com.cisco.ngfw.cd.utility.LinaHelper;
import com.cisco.ngfw.cd.utility.Phases;
import com.cisco.ngfw.configdispatcher.data.LinaFileInfo;
import com.cisco.ngfw.configdispatcher.enums.Constants;
import com.cisco.ngfw.configdispatcher.utils.FileOperations;
import com.cisco.ngfw.messages.DeploymentStatus;
import com.cisco.ngfw.messages.MessageType;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.hibernate.Query;
import org.hibernate.Session;

public class LinaFileCopyRestore extends AbstractDeploymentPhase
{
    private static Logger logger = Logger.getLogger(LinaFileCopyRestore.class);

    @Override
    public void handleFtdEvent(MessageType msg) {

        boolean isIgnorableEvent = DeploymentHelper.shouldIgnoreEvent(Phases.LINA_FILE_COPY_RESTORE.toString(), msg);

        if (!isIgnorableEvent) {
            DeploymentHelper.processClusterConfigMessage(deploymentContext, msg, Phases.LINA_FILE_COPY_RESTORE);
        }
    }

    public void rollbackLinaFileData(DeploymentContext context)
    {

        logger.info("lina file copy restore start");
        Session session = AppLauncher.getSessionFactory().openSession();
        DeploymentStatus deploymentStatusMsg = context.getDeploymentStatusMsg();

        try {
            // Both lists are read before anything is removed: the startup list is the target state
            // and the current list names what to delete.
            List<LinaFileInfo> filesFromStartUp = LinaHelper.getFilesFromStartupFlash();
            List<LinaFileInfo> filesFromCurrent = LinaHelper.getFilesFromCurrentFlash();

            // Files are deleted from disk before the transaction begins, so a later failure leaves
            // them deleted.
            for (LinaFileInfo file : filesFromCurrent ) {
                logger.info(String.format("removing file %s ", file.getLinaPath() ));
                FileOperations.removeFile(file.getLinaPath());
            }

            session.beginTransaction();
            // HQL bulk delete of all current-flash rows; they are rebuilt from the startup list
            // within the same transaction.
            Query query = session.createQuery("delete CurrentFlashContents");
            query.executeUpdate();

            for (LinaFileInfo file : filesFromStartUp) {

                // Null entries are skipped and get no row.
                if (file != null){
                    // Restore the file from the rollback directory when a backup of it exists
                    File f = new File(Constants.TEMP_ROLLBACK_DIR + File.separator + file.getLinaPath());
                    if (f.exists()){
                        logger.info(String.format("restoring file %s ", file.getLinaPath()));
                        FileOperations.copy(Constants.TEMP_ROLLBACK_DIR + File.separator + file.getLinaPath(), file.getLinaPath());
                    }
                    else{
                        logger.info(String.format("unable to restore file %s , file not found", file.getLinaPath()));
                    }
                    // A row is saved even when no backup was found, so the table lists the startup
                    // set rather than only the files actually restored.
                    LinaFileInfo currentEntry = new LinaFileInfo(file);
                    session.save("CurrentFlashContents",currentEntry);
                }
            }
            session.getTransaction().commit();
            session.disconnect();
            logger.info("Lina file copy restore complete");
            // Reached only after the commit, so an exception leaves the rollback directory in
            // place.
            FileOperations.removeDirectory(Constants.TEMP_ROLLBACK_DIR);
            deploymentStatusMsg.appendLog("Lina Files Rollback successful");
        }
        catch(Exception ex ) {
            logger.error("LinaFileCopyRestore failed due to " + ex.getMessage());
            deploymentStatusMsg.appendLog("Lina Files Rollback failed");
        }
        finally {
            session.close();
        }

    }

    @Override
    public boolean phaseExecute() {

        boolean isLinaFileCopyRestoreSuccess = true;

        try {
            // Lina config status is set to failure before the restore, whatever the restore's
            // outcome.
            getDeploymentContext().setLinaConfigStatus(DeploymentStatus.Status.FAILURE.toString());
            rollbackLinaFileData(getDeploymentContext());
        } catch(Exception exp) {

            logger.error("Error in Lina file copy restore phase", exp);
            String errorContent = "Error in Lina file copy restore phase due to  " + exp.getMessage();
            isLinaFileCopyRestoreSuccess = true;
        }

        return isLinaFileCopyRestoreSuccess;
    }

    @Override
    public void onError(String error, DeploymentContext context) {

    }

    @Override
    public Map<String, List <Phase>> getRollbackPhases(DeploymentContext context)
    {
        logger.error("Rollback flow failed - Catastrophic Failure. Attempt Deploy again");
        return null;
    }
}
