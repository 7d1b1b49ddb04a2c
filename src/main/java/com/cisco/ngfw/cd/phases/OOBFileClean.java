/*
 * Deletes the "oob" entry under the deployment prefix as a clean-up step and always reports
 * success.
 */
package com.cisco.ngfw.cd.phases;

import com.cisco.ngfw.cd.utility.DeploymentContext;
import com.cisco.ngfw.configdispatcher.enums.Constants;
import com.cisco.ngfw.configdispatcher.utils.FileOperations;

import java.io.File;
import java.util.Arrays;

import org.apache.log4j.Logger;

public class OOBFileClean extends Clean {

    private static final Logger logger = Logger.getLogger(OOBFileClean.class);

    @Override
    public boolean phaseExecute() {
        final File oobFile = new File(Constants.DEPLOY_PREFIX + "/oob");
        // Any Throwable from the delete, including Errors, is logged and swallowed, so a failed
        // delete never fails this phase or triggers onError.
        try {
            FileOperations.deleteFiles(Arrays.asList(oobFile));
        } catch (Throwable t) {
            logger.error("[RBD]-Failed to delete OOB file.", t);
        }
        return true;
    }

    @Override
    public void onError(final String error, final DeploymentContext context) {

    }
}
