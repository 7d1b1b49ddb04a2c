/*
 * Clears the export config directory whenever a deployment completes, by delegating to the
 * injected export service and logging before and after the cleanup.
 */
package com.cisco.ngfw.onbox.deploy.listeners;

import com.cisco.ngfw.onbox.backend.repositories.DeploymentStatusListener;
import com.cisco.ngfw.onbox.backend.services.ExportConfigFileService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CleanExportDirDeploymentRunnerEventListener implements DeploymentStatusListener {

    private static final Logger LOGGER = LoggerFactory.getLogger(CleanExportDirDeploymentRunnerEventListener.class);

    /**
     * Injected by Spring into this field, so it is unset if the class is built outside the
     * container.
     */
    @Autowired
    ExportConfigFileService exportConfigFileService;

    @Override
    public void onDeploymentComplete() {
        LOGGER.info("cleaning up export config directory");
        // If this call throws, the completion log below is skipped and the exception reaches the
        // caller.
        exportConfigFileService.cleanUpExportConfigDirectory();
        LOGGER.info("done cleaning up export config directory");
    }
}
