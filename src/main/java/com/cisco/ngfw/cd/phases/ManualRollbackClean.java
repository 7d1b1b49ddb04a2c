/*
 * Finishes a manual rollback: unless the deployment is itself a rollback deployment, it copies the
 * archive matched by the manual-rollback file pattern to the success archive path, deletes the
 * manual rollback lock file and records the rollback end time in the context. Error and event
 * callbacks do nothing.
 */
package com.cisco.ngfw.cd.phases;

import com.cisco.ngfw.cd.utility.DeploymentContext;
import com.cisco.ngfw.configdispatcher.enums.Constants;
import com.cisco.ngfw.configdispatcher.enums.EnumeratedDeploymentTypes;
import com.cisco.ngfw.configdispatcher.utils.FileOperations;
import com.cisco.ngfw.messages.MessageType;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class ManualRollbackClean extends Clean {

    private static Logger logger = Logger.getLogger(ManualRollbackClean.class);

    @Override
    public boolean phaseExecute() {
        // The result is true only when a matching archive was found and copied; no match or a
        // failed copy gives false, while a failed lock file delete is only logged and does not
        // change it.
        boolean status = false;

        deploymentContext.getDeploymentStatusMsg().setPhase("MANUAL_ROLLBACK_CLEAN");

        // Rollback deployments return true at once, with no copy, no lock removal and no end
        // timestamp.
        if (deploymentContext.getDeploymentType() == EnumeratedDeploymentTypes.ROLLBACK_DEPLOYMENT) {
            logger.debug("skipping for ROLLBACK_DEPLOYMENT");
            return true;
        }

        // keep the manual rollback archive as the success archive
        String dst = Paths.get(Constants.DEPLOY_PREFIX, Constants.SUCCESS_ARCHIVE_NAME).toString();
        File file = FileOperations.searchFileUsingPattern(Constants.DEPLOY_PREFIX, Constants.MANUAL_ROLLBACK_FILE_NAME);
        if (file != null) {
            logger.debug("Copying " + file.getAbsolutePath() + " to " + dst);
            status = FileOperations.copy(file.getAbsolutePath(), dst);
        }

        List<File> fileListToDel = new ArrayList<File>();
        fileListToDel.add(new File(Constants.MANUAL_ROLLBACK_LOCK_FILE));
        try {
            FileOperations.deleteFiles(fileListToDel);
        } catch (IOException e) {
            logger.error("Error while deleting manual rollback lock file.", e);
        }
        deploymentContext.put("POLICY_ROLLBACK_END_TIMESTAMP", System.currentTimeMillis());
        return status;
    }

    @Override
    public void onError(String error, DeploymentContext context) {
    }

    @Override
    public void handleFtdEvent(MessageType msg) {
    }
}
