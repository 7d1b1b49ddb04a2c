/*
 * Validates License entities before they are created or deleted. Each create and delete first
 * needs a SmartAgentConnection visible through the validation context for the requesting user.
 * Each is also refused while a LicenseRegistrationJobHistory entry is IN_PROGRESS. Create then
 * compares the requested type with the types of the licenses already stored. Updates are never
 * checked. Each method returns null when nothing is wrong, and otherwise a one-element list
 * holding a MessageData key.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.backend.repositories.JobHistoryEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.ManagementEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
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
import org.springframework.stereotype.Component;

@Component
public class LicenseValidator extends ManagementEntityValidator<License> {

    /**
     * Searched by status for registration job history entries, so that license changes are blocked
     * while a registration is running.
     */
    private JobHistoryEntityRepository registrationJobHistoryRepository;
    /**
     * Source of the licenses already stored, read on every create check that gets past the
     * connection and job checks.
     */
    private ManagementEntityRepository managementEntityRepository;

    @Autowired
    public LicenseValidator(ManagementEntityRepository managementEntityRepository,
            JobHistoryEntityRepository registrationJobHistoryRepository) {
        this.managementEntityRepository = managementEntityRepository;
        this.registrationJobHistoryRepository = registrationJobHistoryRepository;
    }

    /**
     * The checks run in a fixed order, and the first one that fails decides the single message:
     * connection, running registration, BASE requested, no BASE stored, type already stored, then
     * VPNOnly mixed with APEX or PLUS. For example, with BASE and PLUS stored, creating PLUS gives
     * licenseAlreadyExists and creating VPNOnly gives vpnOnlyWithPlusOrApex. With only BASE
     * stored, creating APEX returns null.
     */
    @Override
    protected List<MessageData> validateCreate(ActionType action, License entity, ManagementEntityValidationContext context) {
        List<MessageData> constraintViolations = null;
        if (hasConnection(context)) {
            if (isLicenseRegistrationInProgress()) {
                constraintViolations = new ArrayList<>(1);
                constraintViolations.add(new MessageData("VAL.licensingJobInProgress"));
            } else {
                Collection<License> currentLicenses = managementEntityRepository.getAll(License.class,
                        null, null, null, new ContextParam()).getEntities();
                // Collects the stored types into a set so each rule below is a membership test. A
                // null collection leaves the set empty, so any non-BASE request then fails with
                // noBaseLicense.
                Set<LicenseType> licenseTypes = new HashSet<>();
                if (currentLicenses != null) {
                    for (License license : currentLicenses) {
                        licenseTypes.add(license.getType());
                    }
                }
                // BASE can never be created through this path, whatever is already stored.
                if (entity.getType() == LicenseType.BASE) {
                    constraintViolations = new ArrayList<>(1);
                    constraintViolations.add(new MessageData("VAL.cannotCreateBaseLicense"));
                } else if (!licenseTypes.contains(LicenseType.BASE)) {
                    constraintViolations = new ArrayList<>(1);
                    constraintViolations.add(new MessageData("VAL.noBaseLicense"));
                } else if (licenseTypes.contains(entity.getType())) {
                    constraintViolations = new ArrayList<>(1);
                    constraintViolations.add(new MessageData("VAL.licenseAlreadyExists"));
                } else if ((((entity.getType() == LicenseType.APEX) || (entity.getType() == LicenseType.PLUS))
                        && licenseTypes.contains(LicenseType.VPNOnly))
                        || (entity.getType() == LicenseType.VPNOnly && (licenseTypes.contains(LicenseType.APEX)
                        || licenseTypes.contains(LicenseType.PLUS)))) {
                    // VPNOnly excludes APEX and PLUS in both directions: adding either side is
                    // refused when the other side is already stored.
                    constraintViolations = new ArrayList<>(1);
                    constraintViolations.add(new MessageData("VAL.vpnOnlyWithPlusOrApex"));
                }
            }
        } else {
            constraintViolations = new ArrayList<>(1);
            constraintViolations.add(new MessageData("VAL.noConnection"));
        }

        return constraintViolations;
    }

    /**
     * Updates pass without any check.
     */
    @Override
    protected List<MessageData> validateUpdate(ActionType action, License entity, ManagementEntityValidationContext context) {
        return null;
    }

    /**
     * A missing connection gives noConnection. Otherwise the running-registration check and the
     * BASE check both run, and the result holds one message or is null.
     */
    @Override
    protected List<MessageData> validateDelete(ActionType action, License entity, ManagementEntityValidationContext context) {
        List<MessageData> constraintViolations = null;
        if (hasConnection(context)) {
            if (isLicenseRegistrationInProgress()) {
                constraintViolations = new ArrayList<>(1);
                constraintViolations.add(new MessageData("VAL.licensingJobInProgress"));
            }
            if (LicenseType.BASE.equals(entity.getType())) {
                constraintViolations = new ArrayList<>(1);
                constraintViolations.add(new MessageData("VAL.cannotDeleteBaseLicense"));
            }
        } else {
            constraintViolations = new ArrayList<>(1);
            constraintViolations.add(new MessageData("VAL.noConnection"));
        }
        return constraintViolations;
    }

    private boolean hasConnection(ManagementEntityValidationContext context){
        return getConnection(context) != null;
    }

    /**
     * Looks up connections scoped to the user name carried in the context parameter and takes the
     * first one found. A null or empty result yields null, which hasConnection reports as no
     * connection.
     */
    private SmartAgentConnection getConnection(ManagementEntityValidationContext context) {
        Collection<SmartAgentConnection> connection = context.getAll(SmartAgentConnection.class,
                (ContextParam) new ContextParam().userName(context.getParam().getUserName()));
        return connection != null && !connection.isEmpty() ? connection.iterator().next() : null;
    }

    /**
     * True when at least one registration job history entry has status IN_PROGRESS; a null result
     * counts as none.
     */
    private boolean isLicenseRegistrationInProgress() {
        List<LicenseRegistrationJobHistory> inProgressRegistration = registrationJobHistoryRepository
                .findJobHistoryByStatus(LicenseRegistrationJobHistory.class, JobHistoryEntity.JobHistoryStatus.IN_PROGRESS, RepositoryParam.internal());

        return inProgressRegistration != null && !inProgressRegistration.isEmpty();
    }

}
