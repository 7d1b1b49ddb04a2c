/*
 * For an HA break deployment, sets three values on the context from stored and current state. It
 * decides whether the Lina checksum is cleared after deployment, so the following deployment is a
 * full one. It chooses a normal or forced break from the last HA status. It replaces the
 * deployment metadata with the break flags.
 */
package com.cisco.ngfw.onbox.deploy.tasks;

import com.cisco.ngfw.onbox.backend.repositories.SystemInformationRepository;
import com.cisco.ngfw.onbox.constants.MultiDeviceDeployType;
import com.cisco.ngfw.onbox.deploy.FTDDeploymentContext;
import com.cisco.ngfw.onbox.exceptions.DeploymentException;
import com.cisco.ngfw.onbox.models.DeploymentInfo;
import com.cisco.ngfw.onbox.models.FTDSystemInformation;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Determines whether the HA break is a forced break and whether the
 * next deployment after the break has to be a full deployment.
 */
@Component
public class DecideSpecificBreakBehaviorTask extends FTDDeploymentTask {

    @Autowired
    SystemInformationRepository systemInformationRepository;

    private static Logger logger = LoggerFactory.getLogger(DecideSpecificBreakBehaviorTask.class);

    @Override
    protected void execute() {
        FTDDeploymentContext ftdDeploymentContext = context;

        DeploymentInfo deploymentInfo = deploymentRepository.getDeploymentInfo();

        String currentChecksum = ftdDeploymentContext.getLinaChecksumBeforeDeployment();
        // Missing deployment info is treated as an error, because the previous checksum cannot be
        // compared without it.
        if (null == deploymentInfo) {
            logger.error("deployment info should not be null.");
            throw new DeploymentException("deployment info was null when looking for previous lina checksum on HA primary node");
        }
        String previousLinaChecksum = deploymentInfo.getLastDeployedConfigChecksum();
        // Example: current checksum "A" with previous "A" keeps the checksum, so the next
        // deployment can be a delta. A different or null previous value clears it, so the next
        // deployment is full.
        if (null != previousLinaChecksum) {
            if (!currentChecksum.equals(previousLinaChecksum)) {
                logger.info("current lina checksum does not match previous checksum on this primary node, need to force next deployment to be full deployment");
                ftdDeploymentContext.setClearLinaChecksumAfterDeploy(true);
            } else {
                logger.info("previous checksum matches current, next deployment after break will be delta");
                ftdDeploymentContext.setClearLinaChecksumAfterDeploy(false);
            }
        } else {
            logger.info("last deployed checksum was set to null, next deployment will be full deployment");
            ftdDeploymentContext.setClearLinaChecksumAfterDeploy(true);
        }

        // Forced break when the last HA status does not show this node active with a standby peer.
        boolean shouldThisBeBreakForce = !ftdDeploymentContext.getLastHAStatus().nodeActiveWithStandby();

        MultiDeviceDeployType multiDeviceDeployType = shouldThisBeBreakForce ? MultiDeviceDeployType.HA_DEPLOY_TYPE_BREAK_FORCE : MultiDeviceDeployType.HA_DEPLOY_TYPE_BREAK;

        logger.info("Setting multi_device_deploy_type to : " + multiDeviceDeployType + " paired device: " +
                systemInformationRepository.getObjectForClass(FTDSystemInformation.class).map(FTDSystemInformation::getApplianceUuid).orElse(""));

        ftdDeploymentContext.setMultiDeviceDeployType(multiDeviceDeployType);

        Map<String, String> deploymentMetadataMap = new HashMap<>(2);
        //in break, SNORT HA config is not required
        deploymentMetadataMap.put("SNORT_HA_CONFIG_REQUIRED", "false");
        deploymentMetadataMap.put("IS_BREAK_NEW_FLOW", "true");

        // Replaces any earlier metadata map on the context with only these two break flags.
        ftdDeploymentContext.setDeploymentMetadata(deploymentMetadataMap);
    }
}
