/*
 * Captures two Lina config checksums on the shared deployment context, the one the config
 * dispatcher reports now and the last deployed one from stored deployment info, and logs both.
 */
package com.cisco.ngfw.onbox.deploy.tasks;

import com.cisco.ngfw.onbox.deploy.FTDDeploymentContext;
import com.cisco.ngfw.onbox.deploy.utils.DeploymentUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;

@Component
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class SaveChecksumsBeforeHADeployTask extends FTDDeploymentTask {
    private static Logger logger = LoggerFactory.getLogger(SaveChecksumsBeforeHADeployTask.class);

    @Autowired
    DeploymentUtils deploymentUtils;

    @Override
    protected void execute() {
        // Local alias of the inherited context field; both values set below stay on that object,
        // where later readers of the context can find them.
        FTDDeploymentContext deploymentContext = context;
        // record the current and the last deployed Lina config checksums
            deploymentContext.setLinaChecksumBeforeDeployment(deploymentUtils
                            .getConfigChecksumFromConfigDispatcher(null));
            // Read from the repository's deployment info rather than from the dispatcher, so it
            // can differ from the checksum fetched just above.
            deploymentContext.setLastDeployedLinaConfigChecksum(deploymentRepository.getDeploymentInfo()
                            .getLastDeployedConfigChecksum());
            logger.info("deploymentContext.getLinaChecksumBeforeDeployment:" + deploymentContext.getLinaChecksumBeforeDeployment());
            logger.info("deploymentContext.getLastDeployedLinaConfigChecksum:"+deploymentContext.getLastDeployedLinaConfigChecksum());
    }
}
