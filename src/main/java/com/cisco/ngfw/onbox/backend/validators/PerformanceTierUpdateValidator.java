/*
 * Checks a request to change the performance tier, for the connection validator and the immediate
 * tier-update validator. Four checks run in a fixed order: virtual platform, no licensing job
 * running, a usable connection, then a changed and existing tier. The chain stops at the first
 * check that fails, so the returned list holds messages only from that check. An empty list means
 * the change is allowed.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.backend.repositories.ManagementEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.OperationalEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.smartlicensing.ConnectionType;
import com.cisco.ngfw.onbox.models.smartlicensing.PerformanceTier;
import com.cisco.ngfw.onbox.models.smartlicensing.SmartAgentConnection;
import com.cisco.ngfw.onbox.utils.Entities;
import com.cisco.ngfw.onbox.utils.PlatformUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Validates performance tier update requests.
 */
@Component
class PerformanceTierUpdateValidator {

    private final ManagementEntityRepository managementEntityRepository;
    private final OperationalEntityRepository<PerformanceTier> operationalEntityRepository;
    private final SmartLicenseJobValidator licenseJobValidator;
    private final PlatformUtils platformUtils;

    @Autowired
    public PerformanceTierUpdateValidator(final ManagementEntityRepository managementEntityRepository,
                                          final OperationalEntityRepository<PerformanceTier> operationalEntityRepository,
                                          final SmartLicenseJobValidator licenseJobValidator,
                                          final PlatformUtils platformUtils) {
        this.managementEntityRepository = managementEntityRepository;
        this.operationalEntityRepository = operationalEntityRepository;
        this.licenseJobValidator = licenseJobValidator;
        this.platformUtils = platformUtils;
    }

    public List<MessageData> validate(final String newPerformanceTier, final String previousPerformanceTier) {
        final List<MessageData> messages = new ArrayList<>();

        final SmartAgentConnection connection = Entities.getSingleton(managementEntityRepository, SmartAgentConnection.class);

        // The && chain short-circuits. For example, on a non-virtual platform only
        // VAL.performanceTiersNotSupported is reported, and the job, connection and tier checks
        // never run.
        final boolean isValid = validatePlatform(messages)
                && licenseJobValidator.validateLicensingJobIsNotRunning(messages)
                && validateConnection(connection, messages)
                && validatePerformanceTier(newPerformanceTier, previousPerformanceTier, messages);

        return messages;
    }

    private boolean validatePlatform(final List<MessageData> messages) {
        if (!platformUtils.isVirtualPlatform()) {
            messages.add(new MessageData("VAL.performanceTiersNotSupported"));
            return false;
        }

        return true;
    }

    private boolean validateConnection(final SmartAgentConnection connection, final List<MessageData> messages) {
        // A missing connection singleton blocks the change, and so does a UNIVERSAL_PLR
        // connection; every other connection type passes.
        if (connection == null) {
            messages.add(new MessageData("VAL.performanceTierUpdateNotAllowedForUnregistered"));
            return false;
        }

        if (ConnectionType.UNIVERSAL_PLR.equals(connection.getConnectionType())) {
            messages.add(new MessageData("VAL.performanceTierUpdateNotAllowedForPLR"));
            return false;
        }

        return true;
    }

    private boolean validatePerformanceTier(final String newTier, final String previousTier,
                                            final Collection<MessageData> messages) {
        // Equal values mean nothing changes and are rejected; StringUtils.equals also counts two
        // nulls as equal.
        if (StringUtils.equals(previousTier, newTier)) {
            messages.add(new MessageData("VAL.performanceTiersNotChanged"));
            return false;
        }

        // The legacy tier identifier skips the lookup and is accepted without a matching
        // PerformanceTier entity. Any other value, null included, must resolve to an entity
        // through an internal repository read.
        if (!StringUtils.equals(newTier, PerformanceTier.LEGACY_UUID)) {
            final PerformanceTier tierEntity =
                    operationalEntityRepository.getEntity(newTier, RepositoryParam.internal());
            if (tierEntity == null) {
                messages.add(new MessageData("VAL.invalidPerformanceTier"));
                return false;
            }
        }

        return true;
    }
}
