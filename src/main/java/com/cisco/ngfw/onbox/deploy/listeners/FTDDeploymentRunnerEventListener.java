/*
 * Clears the last deployed configuration checksum in the stored deployment info when a deployment
 * run is forcefully cleaned up, so the next deploy finds no stored checksum; the log line calls
 * this a forced full deploy.
 */
package com.cisco.ngfw.onbox.deploy.listeners;

import com.cisco.ngfw.onbox.backend.repositories.DeploymentRepository;
import com.cisco.ngfw.onbox.models.DeploymentInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class FTDDeploymentRunnerEventListener implements DeploymentRunnerEventListener {

    private static final Logger LOGGER = LoggerFactory.getLogger(FTDDeploymentRunnerEventListener.class);

    @Autowired
    DeploymentRepository deploymentRepository;

    @Override
    public void forcefulCleanUp() {
        LOGGER.info("Setting the deployedLinaChecksum to null so that next deploy will be a forced full deploy");
        DeploymentInfo deploymentInfo = deploymentRepository.getDeploymentInfo();
        // Missing deployment info is only logged, and nothing is written back.
        if (null == deploymentInfo) {
            LOGGER.error("Unable to retrieve the deploymentInfo");
            return;
        }
        deploymentInfo.setLastDeployedConfigChecksum(null);
        deploymentRepository.updateDeploymentInfo(deploymentInfo);
    }
}
