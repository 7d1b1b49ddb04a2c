/*
 * Validates creating and deleting License entities against the stored smart agent connection and
 * the licenses already present. Create and delete both first require a SmartAgentConnection
 * singleton. Requests flagged internal then pass without further checks. Other requests also need
 * SmartLicenseJobValidator to report that no licensing job is running. Create then enforces the
 * license-type rules, while delete only protects the BASE license.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.backend.repositories.ManagementEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.smartlicensing.License;
import com.cisco.ngfw.onbox.models.smartlicensing.LicenseType;
import com.cisco.ngfw.onbox.models.smartlicensing.SmartAgentConnection;
import com.cisco.ngfw.onbox.relations.ActionType;
import com.cisco.ngfw.onbox.utils.Entities;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class LicenseValidator extends ManagementEntityValidator<License> {

    private final ManagementEntityRepository managementEntityRepository;
    private final SmartLicenseJobValidator licenseJobValidator;

    @Autowired
    public LicenseValidator(final ManagementEntityRepository managementEntityRepository,
                            final SmartLicenseJobValidator licenseJobValidator) {
        this.managementEntityRepository = managementEntityRepository;
        this.licenseJobValidator = licenseJobValidator;
    }

    @Override
    protected List<MessageData> validateCreate(ActionType action, License entity,
                                               ManagementEntityValidationContext context) {
        final List<MessageData> constraintViolations = new ArrayList<>();

        // A missing connection short-circuits every other check, so in that case the result holds
        // exactly this one message.
        if (noConnection()) {
            constraintViolations.add(new MessageData("VAL.noConnection"));

        } else if (!context.isInternalRequest()
                && licenseJobValidator.validateLicensingJobIsNotRunning(constraintViolations)) {

            // Reached only for non-internal requests while no licensing job runs; when the job
            // check fails, it has already added its own message and the type rules are skipped.
            Collection<License> currentLicenses = managementEntityRepository.getAllObjects(License.class, (RepositoryParam) new ContextParam());

            // Existing licenses are reduced to their types; a null collection leaves the set
            // empty, which leads to VAL.noBaseLicense below.
            Set<LicenseType> licenseTypes = new HashSet<>();

            if (currentLicenses != null) {
                // Capture a list of existing license types
                for (License license : currentLicenses) {
                    licenseTypes.add(license.getType());
                }
            }

            // Base licenses cannot be created
            if (entity.getType() == LicenseType.BASE) {
                // The rules are tried in order and only the first match is reported: BASE
                // requested, then no BASE present, then the same type already present, then the
                // VPNOnly conflict.
                constraintViolations.add(new MessageData("VAL.cannotCreateBaseLicense"));
            } else if (!licenseTypes.contains(LicenseType.BASE)) {
                // No base license -> not allow adding subscriptions
                constraintViolations.add(new MessageData("VAL.noBaseLicense"));
            } else if (licenseTypes.contains(entity.getType())) {
                constraintViolations.add(new MessageData("VAL.licenseAlreadyExists"));
            } else if (((entity.getType() == LicenseType.APEX || entity.getType() == LicenseType.PLUS)
                    && licenseTypes.contains(LicenseType.VPNOnly))
                    || ((entity.getType() == LicenseType.VPNOnly)
                    && (licenseTypes.contains(LicenseType.APEX) || licenseTypes.contains(LicenseType.PLUS)))) {
                // VPNOnly and APEX/PLUS exclude each other in both directions: adding APEX while
                // VPNOnly exists fails here, and so does adding VPNOnly while PLUS exists.
                constraintViolations.add(new MessageData("VAL.vpnOnlyWithPlusOrApex"));
            }
        }

        return constraintViolations;
    }

    @Override
    protected List<MessageData> validateUpdate(ActionType action, License entity,
                                               ManagementEntityValidationContext context) {
        return null;
    }

    @Override
    protected List<MessageData> validateDelete(ActionType action, License entity,
                                               ManagementEntityValidationContext context) {
        final List<MessageData> constraintViolations = new ArrayList<>();

        if (noConnection()) {
            constraintViolations.add(new MessageData("VAL.noConnection"));

        } else if (!context.isInternalRequest()
                && licenseJobValidator.validateLicensingJobIsNotRunning(constraintViolations)) {

            // Deleting any non-BASE license passes once the connection and job checks have
            // succeeded.
            if (LicenseType.BASE.equals(entity.getType())) {
                constraintViolations.add(new MessageData("VAL.cannotDeleteBaseLicense"));
            }
        }

        return constraintViolations;
    }

    private boolean noConnection() {
        // Only the presence of the connection singleton matters; its type and contents are not
        // examined.
        SmartAgentConnection connection = Entities.getSingleton(managementEntityRepository, SmartAgentConnection.class);
        return connection == null;
    }
}
