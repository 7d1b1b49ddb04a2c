/*
 * Validates a request to switch the inspection engine version on create, returning every problem
 * found as message keys rather than stopping at the first. validateCreate starts from the parent
 * class's violation list, appends the local checks from validate, then appends whatever each
 * injected SnortToggleDependentValidator reports. The local checks cover three things: changes
 * still pending deployment (unless the request bypasses this), an earlier toggle job that is still
 * queued or running, and, while Snort3 is not enabled, access rules that use time range objects.
 * All checks append to one shared list, so a single request can collect several violations.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.backend.repositories.DeploymentDataRepository;
import com.cisco.ngfw.onbox.backend.repositories.EntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.JobHistoryEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.SnortRepository;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.AccessRule;
import com.cisco.ngfw.onbox.models.DeploymentData;
import com.cisco.ngfw.onbox.models.JobHistoryEntity;
import com.cisco.ngfw.onbox.models.TimeRangeObject;
import com.cisco.ngfw.onbox.models.sru.models.JobHistoryToggleInspectionEngine;
import com.cisco.ngfw.onbox.models.sru.models.ToggleInspectionEngine;
import com.cisco.ngfw.onbox.relations.ActionType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Validation of toggle inspection engine versions
 */
@Component
public class ToggleInspectionEngineValidator extends JobExecutionImmediateValidator<ToggleInspectionEngine> {
    private static final Logger LOGGER = LoggerFactory.getLogger(ToggleInspectionEngineValidator.class);

    private SnortRepository snortRepository;
    private DeploymentDataRepository deploymentDataRepository;
    private JobHistoryEntityRepository jobHistoryEntityRepository;
    private EntityRepository entityRepository;

    /**
     * Starts as an empty list so that validateDependentConfigurations loops zero times when no
     * dependent validator beans exist.
     */
    private List<SnortToggleDependentValidator> snortToggleDependentValidator = Collections.emptyList();

    /**
     * required = false lets Spring skip this setter when no SnortToggleDependentValidator beans
     * exist, which leaves the empty default in place.
     */
    @Autowired(required = false)
    public void setSnortToggleDependentValidator(List<SnortToggleDependentValidator> snortToggleDependentValidator) {
        this.snortToggleDependentValidator = snortToggleDependentValidator;
    }

    @Autowired
    public ToggleInspectionEngineValidator(final SnortRepository snortRepository,
                                           final DeploymentDataRepository deploymentDataRepository,
                                           final JobHistoryEntityRepository jobHistoryEntityRepository,
                                           final EntityRepository entityRepository) {
        this.snortRepository = snortRepository;
        this.deploymentDataRepository = deploymentDataRepository;
        this.jobHistoryEntityRepository = jobHistoryEntityRepository;
        this.entityRepository = entityRepository;
    }

    @Override
    protected List<MessageData> validateCreate(ActionType action,
                                               ToggleInspectionEngine toggleInspectionEngine,
                                               ManagementEntityValidationContext context) {
        // The parent's list is extended in place, so it must be mutable; local violations follow
        // the parent's, and dependent ones come last.
        final List<MessageData> violations = super.validateCreate(action, toggleInspectionEngine, context);
        final List<MessageData> snortViolations = validate(toggleInspectionEngine);
        if (CollectionUtils.isNotEmpty(snortViolations)) {
            violations.addAll(snortViolations);
        }
        // Runs even when earlier checks have already failed, so the caller sees every violation in
        // one response.
        validateDependentConfigurations(toggleInspectionEngine, violations, context);
        return violations;
    }

    /**
     * Validate if there is any dependent configurations for the toggle Snort version operation to Snort3.
     *
     * @param toggleInspectionEngine    the toggleInspectionEngine object
     * @param violations                the list of validation violations
     * @param context                   the ManagementEntityValidationContext object
     */
    private void validateDependentConfigurations(final ToggleInspectionEngine toggleInspectionEngine,
                                                 final List<MessageData> violations,
                                                 final ManagementEntityValidationContext context) {
        // Each validator gets the same request and context, and its messages are appended in the
        // order of the injected list.
        snortToggleDependentValidator.forEach(validator -> {
            final List<MessageData> msgs = validator.validateVRFWithSnort3(toggleInspectionEngine, context);
            if (CollectionUtils.isNotEmpty(msgs)) {
                violations.addAll(msgs);
            }
        });
    }

    /**
     * Validation of toggle inspection engine versions
     *
     * @param toggleInspectionEngine the toggleInspectionEngine object
     * @return list of violations
     */
    private List<MessageData> validate(final ToggleInspectionEngine toggleInspectionEngine) {
        final ArrayList<MessageData> violations = new ArrayList<>();

        // When the bypass flag is set, the deployment data is never read and only an info line is
        // logged.
        if (toggleInspectionEngine.getBypassPendingChangeValidation()) {
            LOGGER.info("allowing pending changes for {}", ToggleInspectionEngine.class.getSimpleName());
        } else {
            //Pending changes need to be deployed first.
            final DeploymentData deploymentData = deploymentDataRepository.getEntity("default", RepositoryParam.internal());
            // A missing "default" record counts the same as pending work, so a null record or a
            // nonzero count (for example 3 objects waiting) both add the mandatory-deployment
            // violation.
            if (Objects.isNull(deploymentData) || deploymentData.getNumberOfObjectsToDeploy() != 0) {
                LOGGER.error("Before switch SNORT version, any pending changes need to be deployed");
                violations.add(new MessageData("VAL.snort3MandatoryDeploymentNeeded"));
            }
        }

        // Only the most recent toggle job is consulted; with no history the status is null, which
        // matches neither check below and so passes.
        final JobHistoryEntity.JobHistoryStatus actualJobStatus = Optional.ofNullable(jobHistoryEntityRepository.findLatestJobHistory(JobHistoryToggleInspectionEngine.class))
                .map(JobHistoryEntity::getStatus)
                .orElse(null);

        // Any other status of the latest job lets a new switch go ahead.
        if (actualJobStatus == JobHistoryEntity.JobHistoryStatus.IN_PROGRESS ||
                actualJobStatus == JobHistoryEntity.JobHistoryStatus.QUEUED) {
            LOGGER.error("Another Snort Version Switching task is running.");
            violations.add(new MessageData("VAL.snort3AnotherProcessRunning"));
        }
        // The time-range check runs only while Snort3 is not currently enabled; when it is
        // enabled, the check is skipped.
        if (!snortRepository.isSnort3Enabled()) {
            validateToggleWithTimeBasedACLForSnort3(violations);
        }
        return violations;
    }

    /**
     * Switching to SNORT3 is not supported if Time based policies are configured.
     * But switching back to SNORT2 is allowed.
     *
     * @param violations the list of validation violations
     */
    private void validateToggleWithTimeBasedACLForSnort3(final List<MessageData> violations) {
        // Counts links from TimeRangeObject sources to AccessRule targets. A count of 0 passes,
        // while any count of 1 or more adds exactly one violation, however many rules are
        // involved.
        final Long acRuleWithTimeRangeConfig = entityRepository.getIncomingRelationshipsCountFromSourceTypeToTargetType(TimeRangeObject.class, AccessRule.class, RepositoryParam.internal());
        if (acRuleWithTimeRangeConfig.compareTo(0L) > 0) {
            violations.add(new MessageData("VAL.ToggleToSnort3WithTimeBasedACLNotSupported"));
        }
    }
}
