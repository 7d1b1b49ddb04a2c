/*
 * Gives ownership of the pkg directory under the configured deploy archive location to www:www,
 * recursively, by running chown through sudo with a one-minute limit. A non-zero exit code is
 * logged together with each line of output but is not thrown, so bootstrap goes on either way.
 */
package com.cisco.ngfw.onbox.bootstrap;

import com.cisco.ngfw.onbox.ProcessResponse;
import com.cisco.ngfw.onbox.ProcessTaskHelper;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;

@BootstrapComponent(name = "RestoreSystemPermissionsBootstrap", description = "Verifying system disk permissions")
public class RestoreSystemPermissionsBootstrap extends EntityBootstrap {
    private static final Logger LOGGER = LoggerFactory.getLogger(RestoreSystemPermissionsBootstrap.class);

    /**
     * 60000 milliseconds, one minute, passed as the timeout to executeWithTimeout.
     */
    private static final int CMD_TIMEOUT_MSECS = 60000;

    @Autowired
    private ProcessTaskHelper processTaskHelper;

    @Value("${cisco.deploy.archive.location}")
    private String deployDirectory;

    @Override
    public void bootstrapEntities(boolean deltaBootstrap) throws NGFWApplicationException {
        // The target is built as deployDirectory + "/pkg/"; for example, a location of /opt/deploy
        // gives /opt/deploy/pkg/.
        String[] chownCmd = {"/usr/bin/sudo","/bin/chown","-R","www:www",deployDirectory+"/"+"pkg/"};

        ProcessResponse response = processTaskHelper.executeWithTimeout(chownCmd,CMD_TIMEOUT_MSECS,true);
        if (response.getExitCode() !=0 ) {
            LOGGER.error("Failed to chown for the required packages directory");
            for (String line:response.getResult()) {
                LOGGER.error("Failure output: " + line);
            }
        }
    }
}
