/*
 * Builds the list of licensing messages that block an upgrade; an empty list means the upgrade may
 * go ahead. It first checks that a base license exists and that the smart agent's registration
 * status allows an upgrade. Only when that check finds nothing does it examine license-dependent
 * configuration for crypto compliance and license usage. The registration status is read from a
 * singleton record in the management repository, and the configuration entities come from the
 * configuration repository.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.ManagementEntityRepository;
import com.cisco.ngfw.onbox.backend.services.ServiceParam;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.license.CryptoComplianceChecker;
import com.cisco.ngfw.onbox.license.LicenseManager;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.smartlicensing.RegistrationStatus;
import com.cisco.ngfw.onbox.models.smartlicensing.SmartAgentStatus;
import com.cisco.ngfw.onbox.utils.Entities;
import com.google.common.base.Stopwatch;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Checks license registration and license-dependent configuration before an upgrade.
 */
@Component
@Scope("prototype")
public class LicenseUpgradeValidator implements UpgradeReadinessValidator {
    private static final Logger LOGGER = LoggerFactory.getLogger(LicenseUpgradeValidator.class);

    private final LicenseManager licenseManager;
    private final CryptoComplianceChecker cryptoComplianceChecker;
    private final ConfigurationEntityRepository configurationEntityRepository;
    private final ManagementEntityRepository managementEntityRepository;

    @Autowired
    public LicenseUpgradeValidator(LicenseManager licenseManager, CryptoComplianceChecker cryptoComplianceChecker,
                                   ConfigurationEntityRepository configurationEntityRepository, ManagementEntityRepository managementEntityRepository) {
        this.licenseManager = licenseManager;
        this.cryptoComplianceChecker = cryptoComplianceChecker;
        this.configurationEntityRepository = configurationEntityRepository;
        this.managementEntityRepository = managementEntityRepository;
    }

    @Override
    public List<MessageData> validate(ServiceParam serviceParam) {
        Stopwatch stopwatch = Stopwatch.createStarted();

        List<MessageData> violations = validateDeviceIsRegistered();
        // Registration problems take precedence: the crypto and usage checks run only when the
        // registration list is empty, so the two kinds of message are never returned together.
        List<MessageData> result = violations.isEmpty() ? validateLicenseDependentObjects() : violations;

        LOGGER.info("License validation took {} ms", stopwatch.elapsed(TimeUnit.MILLISECONDS));

        return result;
    }

    /**
     * Returns at most one message. The missing-base-license case is tested first, so it wins even
     * when the device is also unregistered.
     */
    private List<MessageData> validateDeviceIsRegistered() {
        Optional<String> violationKey;

        if (licenseManager.isMissingBaseLicense()) {
            violationKey = Optional.of("VAL.upgradeCannotBeStartedWhenBaseIsMissing");
        } else if (isAgentStatusIsOneOf(RegistrationStatus.UNREGISTERED, RegistrationStatus.PLR_ACTIVATION_IN_PROGRESS, RegistrationStatus.PLR_DEACTIVATION_IN_PROGRESS)) {
            violationKey = Optional.of("VAL.upgradeDeviceNotRegistered");
        } else {
            violationKey = Optional.empty();
        }

        // An empty Optional becomes an empty list; otherwise the key becomes a one-element list
        // holding its message.
        return violationKey.map(MessageData::forKey).map(Collections::singletonList).orElse(Collections.emptyList());
    }

    /**
     * True only when the stored status equals one of the given values. For example, an
     * UNREGISTERED agent yields true.
     */
    private boolean isAgentStatusIsOneOf(RegistrationStatus... statuses) {
        SmartAgentStatus agent = Entities.getSingleton(managementEntityRepository, SmartAgentStatus.class);
        // With no agent record this returns false, so the device gets no "not registered" message.
        if (agent == null) {
            LOGGER.warn("{} wasn't found in the database.", SmartAgentStatus.class);
            return false;
        }
        RegistrationStatus actualStatus = agent.getRegistrationStatus();

        return Arrays.asList(statuses).contains(actualStatus);
    }

    private List<MessageData> validateLicenseDependentObjects() {
        List<MessageData> messages = new ArrayList<>();

        // Selects configuration entities that carry any of the labels listed by the crypto
        // checker.
        List<ConfigEntity> entitiesToCheckForCrypto = configurationEntityRepository.findAnyWithLabels(CryptoComplianceChecker.CLASSES_TO_CHECK);
        // The checker receives the same list that is returned, so any messages it adds come before
        // the license-usage messages.
        cryptoComplianceChecker.checkBeforeDeployment(entitiesToCheckForCrypto, messages);

        messages.addAll(licenseManager.checkLicenseUsage());

        return messages;
    }
}
