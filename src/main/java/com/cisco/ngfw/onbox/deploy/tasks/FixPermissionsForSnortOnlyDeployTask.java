package com.cisco.ngfw.onbox.deploy.tasks;

import com.cisco.ngfw.onbox.ProcessResponse;
import com.cisco.ngfw.onbox.ProcessTaskHelper;
import com.cisco.ngfw.onbox.exceptions.DeploymentException;
import com.cisco.ngfw.onbox.utils.Utils;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class FixPermissionsForSnortOnlyDeployTask extends FTDDeploymentTask {

    private static Logger logger = LoggerFactory.getLogger(FixPermissionsForSnortOnlyDeployTask.class);

    public static final String ARCHIVE_NAME = "current-policy-bundle.tgz";
    public static final String FDM          = "fdm";
    public static final String DB           = "db";
    private static String SUDO  = "/usr/bin/sudo";
    private static final String CHOWN      = "chown";
    private static final String USER_GROUP = "www:www";
    private static final int    TIMEOUT    = 30000;

    /**
     * Bound to the same property and default as the base class field of the same name, which this
     * field hides inside this class.
     */
    @Value("${cisco.deploy.archive.location:/ngfw/var/cisco/deploy/}")
    public String             deployArchiveDir;

    @Autowired
    ProcessTaskHelper processTaskHelper;

    @Override
    protected void execute() {

        logger.info("Executing FixPermissionsForSnortOnlyDeployTask ");

        //ngfw/var/cisco/deploy/fdm/
        String fdmFolderPath = Utils.relocateFile(deployArchiveDir + File.separator +FDM);
        //ngfw/var/cisco/deploy/db/
        String dbFolderPath = Utils.relocateFile(deployArchiveDir + File.separator + DB);
        //ngfw/var/cisco/deploy/current-policy-bundle.tgz
        String currentPolicyBundlePath = Utils.relocateFile(deployArchiveDir + File.separator + ARCHIVE_NAME);
        // A single chown call covers all three paths, and -R makes it descend into the two
        // folders.
        String[] finalCommand = new String[] {SUDO, CHOWN,USER_GROUP,"-R",currentPolicyBundlePath,fdmFolderPath,dbFolderPath};

        logger.info("Executing command:"+ String.join(" ", finalCommand));

        // The timeout value and the true flag go to the helper as given; the exit code is checked
        // only after the ProcessResponse comes back.
        ProcessResponse response = processTaskHelper.executeWithTimeout(finalCommand, TIMEOUT, true);

        if (response.getExitCode() == 0) {
            logger.info("Successfully executed command: " + String.join(" ", finalCommand));
        } else {

            logger.error("Error in executing command: " + String.join(" ", finalCommand));
            // The process output lines are joined with newlines and passed as the exception's only
            // argument.
            throw new DeploymentException("Could not change user permisisons of the files/folders: "+currentPolicyBundlePath+" "+fdmFolderPath+" "+dbFolderPath+" to "+ USER_GROUP, new String[] {String.join("\n", response.getResult())});
        }
    }
}
