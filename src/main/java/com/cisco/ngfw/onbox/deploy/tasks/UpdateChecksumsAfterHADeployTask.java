/*
 * After an HA deployment, copies the latest lina checksum into the stored deployment info, but
 * only when the checksum read before the deployment matched the last deployed one. A missing
 * deployment info record is logged and nothing is updated.
 */
package com.cisco.ngfw.onbox.deploy.tasks;

import com.cisco.ngfw.onbox.deploy.utils.DeploymentUtils;
import com.cisco.ngfw.onbox.models.DeploymentInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class UpdateChecksumsAfterHADeployTask extends FTDDeploymentTask {
    private static Logger logger = LoggerFactory.getLogger(UpdateChecksumsAfterHADeployTask.class);

    @Autowired
    DeploymentUtils deploymentUtils;

    /**
     * Compares the two checksums held in the context. For example, "a" and "a" lead to
     * updateDeployedLinaChecksumInDB. "a" and "b", or a null pre-deployment value, lead to the
     * warning and no write. A non-null value compared with null also counts as unequal.
     */
    protected void updateChecksumsInDB(DeploymentInfo deploymentInfo) {

        String linaChecksumBeforeHAJoinDeployment = context.getLinaChecksumBeforeDeployment();
        String neo4jChecksumBeforeHAJoinDeployment = context.getLastDeployedLinaConfigChecksum();
        logger.info("linaChecksumBeforeHAJoinDeployment:"+ linaChecksumBeforeHAJoinDeployment);
        logger.info("neo4jChecksumBeforeHAJoinDeployment:"+neo4jChecksumBeforeHAJoinDeployment);

        /*Note : The lina checksum in DB is only overwritten when the checksum on the device
         * and the deployed lina checksum on FDM were the same before the HA actions.
         */
        if(null != linaChecksumBeforeHAJoinDeployment &&
                linaChecksumBeforeHAJoinDeployment.equals(neo4jChecksumBeforeHAJoinDeployment)) {
            deploymentUtils.updateDeployedLinaChecksumInDB(deploymentInfo);
            logger.info("Updated the deployed lina checksum with latest from Lina");
        } else {
            logger.warn("Lina checksum on the device and the deployed lina checksum on FDM were" +
                    " not equal before performing HA actions, hence not updating FDM with the latest lina" +
                    " checksum ");
        }
    }

    @Override
    protected void execute() {
        DeploymentInfo deploymentInfo = deploymentRepository.getDeploymentInfo();
        // A null record is only logged, not thrown, so the deployment continues without a checksum
        // update.
        if(null == deploymentInfo) {
            logger.error("deployment info is null, unable to retrieve deployment info");
        } else {
            updateChecksumsInDB(deploymentInfo);
        }
    }
}
