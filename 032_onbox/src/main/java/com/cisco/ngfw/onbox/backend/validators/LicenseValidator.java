/*
 * Decides whether a smart license may be added or removed. Create and delete first require a
 * SmartAgentConnection visible to the requesting user. They then refuse while a registration job
 * is in progress, and finally apply license-type rules, checked against stored licenses on create.
 * Each hook returns null when nothing is wrong, and at most one violation otherwise. Updates carry
 * no restrictions.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.backend.repositories.JobHistoryEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.ManagementEntityRepository;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.JobHistoryEntity;
import com.cisco.ngfw.onbox.models.smartlicensing.License;
import com.cisco.ngfw.onbox.models.smartlicensing.LicenseRegistrationJobHistory;
import com.cisco.ngfw.onbox.models.smartlicensing.LicenseType;
import com.cisco.ngfw.onbox.models.smartlicensing.SmartAgentConnection;
import com.cisco.ngfw.onbox.relations.ActionType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class LicenseValidator extends ManagementEntityValidator<License>
{
    /**
     * Job history store, queried for registration jobs that are still running.
     */
    @Autowired
    @Qualifier("JobHistoryEntityRepository")
    JobHistoryEntityRepository<LicenseRegistrationJobHistory> registrationJobHistoryRepository;

    /**
     * Used to list the licenses already stored, so their types can be compared with the new one.
     */
    @Autowired
    ManagementEntityRepository managementEntityRepository;

    @Override
    protected List<MessageData> validateCreate(ActionType action, License entity, ManagementEntityValidationContext context) {
        // Stays null unless a rule fails; the base validator treats null as no violations.
        List<MessageData> constraintViolations = null;

        if (hasConnection(context)) {
            if (isLicenseRegistrationInProgress()) {
                constraintViolations = new ArrayList<>(1);
                constraintViolations.add(new MessageData("VAL.licensingJobInProgress", new String[]{}));
            } else {
                // Collects the types of all stored licenses into a set, so each rule below is a
                // simple membership test.
                Collection<License> currentLicenses = managementEntityRepository.getAll(License.class, null, null, null, new ContextParam()).getEntities();
                Set<LicenseType> licenseTypes = new HashSet<>();

                if (currentLicenses != null) {
                    for (License license: currentLicenses) {
                        licenseTypes.add(license.getType());
                    }
                }

                // Rules are tried in order and only the first failure is reported; with {BASE,
                // PLUS} stored, adding PLUS gives licenseAlreadyExists and adding VPNOnly gives
                // vpnOnlyWithPlusOrApex.
                if (entity.getType() == LicenseType.BASE) {
                    constraintViolations = new ArrayList<>(1);
                    constraintViolations.add(new MessageData("VAL.cannotCreateBaseLicense", new String[]{}));
                } else if (!licenseTypes.contains(LicenseType.BASE)) {
                    constraintViolations = new ArrayList<>(1);
                    constraintViolations.add(new MessageData("VAL.noBaseLicense", new String[]{}));
                } else if (licenseTypes.contains(entity.getType())) {
                    constraintViolations = new ArrayList<>(1);
                    constraintViolations.add(new MessageData("VAL.licenseAlreadyExists", new String[]{}));
                } else if (((entity.getType() == LicenseType.APEX || entity.getType() == LicenseType.PLUS) && licenseTypes.contains(LicenseType.VPNOnly)) ||
                            entity.getType() == LicenseType.VPNOnly && (licenseTypes.contains(LicenseType.APEX) || licenseTypes.contains(LicenseType.PLUS))) {
                    // VPNOnly cannot be combined with APEX or PLUS, and the check works in both
                    // directions.
                    constraintViolations = new ArrayList<>(1);
                    constraintViolations.add(new MessageData("VAL.vpnOnlyWithPlusOrApex", new String[]{}));
                }
            }
        } else {
            constraintViolations = new ArrayList<>(1);
            constraintViolations.add(new MessageData("VAL.noConnection", new String[]{}));
        }

        return constraintViolations;
    }

    @Override
    protected List<MessageData> validateUpdate(ActionType action, License entity, ManagementEntityValidationContext context) {
        // Updates carry no license rules; null means no violations.
        return null;
    }

    @Override
    protected List<MessageData> validateDelete(ActionType action, License entity, ManagementEntityValidationContext context) {
        List<MessageData> constraintViolations = null;
        if (hasConnection(context)) {
            if (isLicenseRegistrationInProgress()) {
                constraintViolations = new ArrayList<>(1);
                constraintViolations.add(new MessageData("VAL.licensingJobInProgress", new String[]{}));
            }

            // If a registration is also in progress, this assignment replaces that list, so only
            // cannotDeleteBase is returned.
            if (LicenseType.BASE.equals(entity.getType())) {
                constraintViolations = new ArrayList<>(1);
                constraintViolations.add(new MessageData("VAL.cannotDeleteBase", new String[]{}));
            }
        } else {
            constraintViolations = new ArrayList<>(1);
            constraintViolations.add(new MessageData("VAL.noConnection", new String[]{}));
        }
        return constraintViolations;
    }

    private boolean hasConnection(ManagementEntityValidationContext context) {
        return getConnection(context) != null;
    }

    /**
     * Looks up connections through the validation context, scoped to the user name in the
     * context's parameter, and returns the first one found or null.
     */
    private SmartAgentConnection getConnection(ManagementEntityValidationContext context) {
        Collection<SmartAgentConnection> connection = context.getAll(SmartAgentConnection.class, (ContextParam) new ContextParam().userName(context.getParam().getUserName()));
        return connection != null && !connection.isEmpty() ? connection.iterator().next() : null;
    }

    private boolean isLicenseRegistrationInProgress() {
        // Any IN_PROGRESS registration job blocks both create and delete.
        List<LicenseRegistrationJobHistory> inProgressRegistration = registrationJobHistoryRepository.findJobHistoryByStatus(LicenseRegistrationJobHistory.class, JobHistoryEntity.JobHistoryStatus.IN_PROGRESS);
        return inProgressRegistration != null && !inProgressRegistration.isEmpty();
    }
}
