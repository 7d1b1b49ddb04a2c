package com.cisco.ngfw.onbox.deploy.validators;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.deploy.DeploymentContext;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.license.CryptoComplianceChecker;
import com.cisco.ngfw.onbox.license.LicenseManager;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.DeploymentStatus;
import com.cisco.ngfw.onbox.models.DeploymentType;
import com.cisco.ngfw.onbox.models.smartlicensing.FeatureType;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Validations performed by this Validator:
 *
 * 1. Deployment is only possible if there is a BASE license.
 * 2. Crypto entities to be deployed pass the crypto compliance check.
 * 3. License usage of the configuration being deployed is checked.
 *
 * Easy Setup deployments skip these checks.
 */
@Component
public class LicenseOnDeploymentValidator  implements OnDeploymentValidator {

    private static final Logger LOGGER = LoggerFactory.getLogger(LicenseOnDeploymentValidator.class);

    private final LicenseManager licenseManager;
    private final CryptoComplianceChecker cryptoComplianceChecker;
    private final ConfigurationEntityRepository configurationEntityRepository;

    @Autowired
    public LicenseOnDeploymentValidator(
            final LicenseManager licenseManager,
            final CryptoComplianceChecker cryptoComplianceChecker,
            final ConfigurationEntityRepository configurationEntityRepository
    ) {
        this.licenseManager = licenseManager;
        this.cryptoComplianceChecker = cryptoComplianceChecker;
        this.configurationEntityRepository = configurationEntityRepository;
    }

    /**
     * This method validates the policy deployment with Smart license
     */
    @Override
    @Transactional
    public List<MessageData> validate(DeploymentContext deploymentContext) {
        DeploymentStatus deploymentStatus = deploymentContext.getDeploymentStatus();
        List<MessageData> messagesList = checkLicenseBeforeDeploy(deploymentStatus);
        return messagesList;
    }

    /**
     * Checks if the configuration to be deployed passes the license checks
     *
     * @param deploymentStatus  Instance of DeploymentStatus
     * @return List of MessageData objects for the failed checks; empty if all checks pass.
     */
    private List<MessageData> checkLicenseBeforeDeploy(DeploymentStatus deploymentStatus) {
        final List<MessageData> messages = new ArrayList<>();


        // A null status is not treated as Easy Setup, so all checks still run for it.
        if (null != deploymentStatus
                && DeploymentType.EASY_SETUP_DEPLOYMENT == deploymentStatus.getDeploymentType()) {
            LOGGER.debug("Skipping license check for Easy Setup Deployment");
            return messages;
        }

        // Checks do not stop at the first failure; every failed check adds its message, so the
        // caller sees all license problems in one list.
        if (licenseManager.isMissingBaseLicense()) {
            final MessageData messageData =
                    new MessageData("VAL.invalidLicenseForObject", (Object) null, new String[] {FeatureType.BASE.toString()});
            messages.add(messageData);
        }

        // A null result skips the crypto check; the checker adds its own messages straight into
        // the shared list.
        List<ConfigEntity> entitiesToCheckForCrypto =
                this.configurationEntityRepository.findAnyWithLabels(CryptoComplianceChecker.CLASSES_TO_CHECK);

        if (null != entitiesToCheckForCrypto) {
            this.cryptoComplianceChecker.checkBeforeDeployment(entitiesToCheckForCrypto, messages);
        }

        List<MessageData> usageMessages = licenseManager.checkLicenseUsage();
        // A null or empty usage result adds nothing.
        if (usageMessages != null && usageMessages.size() > 0) {
            messages.addAll(usageMessages);
        }
        return messages;
    }
}
