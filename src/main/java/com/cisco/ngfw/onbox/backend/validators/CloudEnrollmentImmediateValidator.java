/*
 * Checks a request to enroll the device in the cloud right away; only creation is accepted, and
 * update or delete always gets an invalid-action message. Creation gathers messages from
 * independent checks: the device is not enrolled, no enrollment job is pending, the region is
 * valid when the account type needs one, and the account type's own rules hold.
 * validateAccountType dispatches on the account type to one of three helpers, for smart licensing,
 * a security account with a token, or auto enrollment, which also reads platform support and the
 * stored license state. All results are added to one list, so several problems are reported
 * together.
 */
package com.cisco.ngfw.onbox.backend.validators;

import com.cisco.ngfw.onbox.backend.repositories.CloudRegionRepository;
import com.cisco.ngfw.onbox.backend.repositories.JobHistoryEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.ManagementEntityRepository;
import com.cisco.ngfw.onbox.backend.services.CloudEnrollmentService;
import com.cisco.ngfw.onbox.backend.services.DeviceEnrollmentState;
import com.cisco.ngfw.onbox.backend.services.ltp.LowTouchProvisionHelper;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.JobHistoryEntity;
import com.cisco.ngfw.onbox.models.cloudservices.CloudEnrollment;
import com.cisco.ngfw.onbox.models.cloudservices.CloudEnrollmentImmediate;
import com.cisco.ngfw.onbox.models.smartlicensing.ConnectionType;
import com.cisco.ngfw.onbox.models.smartlicensing.LicenseRegistrationJobHistory;
import com.cisco.ngfw.onbox.models.smartlicensing.RegistrationStatus;
import com.cisco.ngfw.onbox.models.smartlicensing.SmartAgentConnection;
import com.cisco.ngfw.onbox.models.smartlicensing.SmartAgentStatus;
import com.cisco.ngfw.onbox.relations.ActionType;
import com.cisco.ngfw.onbox.utils.Entities;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * A validator for {@link CloudEnrollmentImmediate} instances.
 */
@Component
public class CloudEnrollmentImmediateValidator extends JobExecutionImmediateValidator<CloudEnrollmentImmediate> {

    /**
     * Field names attached to messages about the account type, token and region.
     */
    private static final String ACCOUNT_TYPE_FIELD = "accountType";
    private static final String TOKEN_FIELD = "token";
    private static final String REGION_FIELD = "region";
    private final CloudEnrollmentService enrollmentService;
    private final JobHistoryEntityRepository jobHistoryEntityRepository;
    private final CloudRegionRepository cloudRegionRepository;
    private final LowTouchProvisionHelper lowTouchProvisionHelper;
    private final ManagementEntityRepository managementEntityRepository;

    /**
     * Create an instance of this class with provided parameters.
     *
     * @param enrollmentService          provides methods to manage the enrollment status of the device in the CDO portal.
     * @param jobHistoryEntityRepository repository of job history entities.
     * @param cloudRegionRepository      repository of cloud region entities.
     * @param lowTouchProvisionHelper    helper class for LowTouchProvision operations.
     * @param managementEntityRepository repository of management entities.
     */
    @Autowired
    public CloudEnrollmentImmediateValidator(final CloudEnrollmentService enrollmentService,
                                             final JobHistoryEntityRepository jobHistoryEntityRepository,
                                             final CloudRegionRepository cloudRegionRepository,
                                             final LowTouchProvisionHelper lowTouchProvisionHelper,
                                             final ManagementEntityRepository managementEntityRepository) {
        this.enrollmentService = enrollmentService;
        this.jobHistoryEntityRepository = jobHistoryEntityRepository;
        this.cloudRegionRepository = cloudRegionRepository;
        this.lowTouchProvisionHelper = lowTouchProvisionHelper;
        this.managementEntityRepository = managementEntityRepository;
    }

    @Override
    protected List<MessageData> validateCreate(final ActionType action, final CloudEnrollmentImmediate entity,
                                               final ManagementEntityValidationContext context) {
        // No check short-circuits another: an already enrolled device sent with a bad region gets
        // both messages.
        List<MessageData> messageDataList = Lists.newArrayList();
        messageDataList.addAll(validateNotEnrolled());
        messageDataList.addAll(validateEnrollmentNotInProgress());
        // Auto enrollment must come without a region, which validateAutoEnrollmentViaCDO enforces,
        // so the region-required check is skipped for it. A null account type still gets the
        // region check as well as the account-type-not-present message.
        if (entity.getAccountType() != CloudEnrollment.AccountType.CLOUD_AUTO_ENROLLMENT) {
            messageDataList.addAll(validateRegionName(entity));
        }
        messageDataList.addAll(validateAccountType(entity, context));

        return messageDataList;
    }

    @Override
    protected List<MessageData> validateUpdate(final ActionType action, final CloudEnrollmentImmediate entity,
                                               final ManagementEntityValidationContext context) {
        // Update and delete are refused outright, with the action's text as the message argument.
        return Lists.newArrayList(newInvalidActionMessage(entity, action));
    }

    @Override
    protected List<MessageData> validateDelete(final ActionType action, final CloudEnrollmentImmediate entity,
                                               final ManagementEntityValidationContext context) {
        return Lists.newArrayList(newInvalidActionMessage(entity, action));
    }

    private List<MessageData> validateNotEnrolled() {

        // Returns an immutable one-element list or an empty one; validateCreate only reads it
        // through addAll.
        return enrollmentService.isEnrolled()
                ? ImmutableList.of(newDeviceAlreadyEnrolledMessage())
                : Collections.emptyList();
    }

    private List<MessageData> validateEnrollmentNotInProgress() {

        // Delegates to DeviceEnrollmentState with the job history repository; a true result adds
        // the in-progress message.
        return DeviceEnrollmentState.isEnrollmentScheduled(jobHistoryEntityRepository)
                ? ImmutableList.of(newDeviceEnrollmentAlreadyInProgressMessage())
                : Collections.emptyList();
    }

    private List<MessageData> validateRegionName(final CloudEnrollmentImmediate enrollment) {
        List<MessageData> messageDataList = Lists.newArrayList();
        String regionName = enrollment.getRegion();

        // Blank covers null, empty and whitespace-only names; such a name gets the region-required
        // message without any repository lookup.
        if (StringUtils.isBlank(regionName)) {
            String messageTemplate = "VAL.cloudRegionIsRequiredForEnrollment";
            messageDataList.add(new MessageData(messageTemplate, REGION_FIELD, enrollment));
        } else if (!cloudRegionRepository.getCloudRegionWithName(regionName).isPresent()) {
            messageDataList.add(new MessageData("VAL.cloudRegionWithRegionDoesNotExist", REGION_FIELD,
                                                enrollment, regionName));
        }

        return messageDataList;
    }

    private List<MessageData> validateAccountType(final CloudEnrollmentImmediate entity, final ManagementEntityValidationContext context) {
        CloudEnrollment.AccountType accountType = entity.getAccountType();

        // A null account type returns at once, so none of the per-type helpers run.
        if (Objects.isNull(accountType)) {
            return ImmutableList.of(newAccountTypeNotPresentMessage(entity));
        } else {
            // An account type matched by none of the three cases leaves the switch and reaches the
            // not-supported message below.
            switch (accountType) {
                case SMART_VIRTUAL_ACCOUNT:
                    return validateEnrollmentViaSmartLicense(entity, context);

                case SECURITY_ACCOUNT:
                    return validateEnrollmentViaCdo(entity);

                case CLOUD_AUTO_ENROLLMENT:
                    return validateAutoEnrollmentViaCDO(entity);
            }
        }
        return ImmutableList.of(newAccountTypeNotSupportedMessage(entity));
    }

    private List<MessageData> validateAutoEnrollmentViaCDO(final CloudEnrollmentImmediate entity) {
        final List<MessageData> messageDataList = Lists.newArrayList();

        // All four checks run, so one request can collect up to four messages.
        if (!lowTouchProvisionHelper.isAutoEnrollmentSupportedByCurrentPlatform()) {
            messageDataList.add(cloudAutoEnrollmentSupportedOnlyOnSSPPlatforms());
        }
        if (StringUtils.isNotBlank(entity.getToken())) {
            messageDataList.add(tokenShouldBeNullForAutoEnrollment(entity));
        }
        if (StringUtils.isNotBlank(entity.getRegion())) {
            messageDataList.add(regionShouldBeNullForAutoEnrollment(entity));
        }

        // Auto enrollment also needs base licensing, read from the stored smart agent status
        // rather than from the request.
        if (!isDeviceBaseLicensed()) {
            messageDataList.add(new MessageData("VAL.cannotTriggerAutoEnrollmentApiIfNotLicensed"));
        }

        return messageDataList;
    }

    private List<MessageData> validateEnrollmentViaSmartLicense(final CloudEnrollmentImmediate entity,
                                                                final ManagementEntityValidationContext context) {
        final List<MessageData> messageDataList = Lists.newArrayList();
        // Smart license enrollment takes no token; a non-blank one is reported against the token
        // field.
        if (StringUtils.isNotBlank(entity.getToken())) {
            messageDataList.add(newTokenShouldBeNullMessage(entity));
        }

        // The licensing message is added only when both hold: no REGISTER connection in the
        // context and no registration job queued or running. A device whose registration job is
        // still queued therefore passes.
        if (isNotSmartLicensed(context) && isNotSmartLicenseRegistrationJobScheduled()) {
            messageDataList.add(newDeviceMustBeSmartLicensedMessage(entity));
        }

        return messageDataList;
    }

    private List<MessageData> validateEnrollmentViaCdo(final CloudEnrollmentImmediate entity) {
        final String token = entity.getToken();

        // A blank token, whitespace included, gets the same null-token message as a missing one;
        // any other token goes to CdoToken for the 32-hex-character rule.
        if (StringUtils.isBlank(token)) {
            return ImmutableList.of(new MessageData("VAL.nullAuthToken"));
        }

        return CdoToken.validateValue(token);
    }

    private boolean isNotSmartLicensed(final ManagementEntityValidationContext context) {
        // Reads every SmartAgentConnection in the validation context; an empty collection counts
        // as not licensed, since noneMatch on an empty stream is true.
        return context.getAll(SmartAgentConnection.class, new ContextParam())
                .stream()
                .map(SmartAgentConnection::getConnectionType)
                .noneMatch(connectionType -> connectionType == ConnectionType.REGISTER);
    }

    private boolean isNotSmartLicenseRegistrationJobScheduled() {

        // A missing latest job (null) and any status other than IN_PROGRESS or QUEUED, such as a
        // finished job, both count as not scheduled.
        boolean isSmartLicenseJobScheduled =
                Optional.ofNullable(jobHistoryEntityRepository.findLatestJobHistory(LicenseRegistrationJobHistory.class))
                .map(JobHistoryEntity::getStatus)
                .filter(status -> status == JobHistoryEntity.JobHistoryStatus.IN_PROGRESS ||
                                  status == JobHistoryEntity.JobHistoryStatus.QUEUED)
                .isPresent();

        return !isSmartLicenseJobScheduled;
    }

    private MessageData newTokenShouldBeNullMessage(final CloudEnrollmentImmediate entity) {
        return new MessageData("VAL.redundantTokenForEnrollmentViaSmartLicense", TOKEN_FIELD, entity);
    }

    private MessageData tokenShouldBeNullForAutoEnrollment(final CloudEnrollmentImmediate entity) {
        return new MessageData("VAL.redundantTokenForEnrollmentViaAutoEnrollment", TOKEN_FIELD, entity);
    }

    private MessageData regionShouldBeNullForAutoEnrollment(final CloudEnrollmentImmediate entity) {
        return new MessageData("VAL.redundantRegionForEnrollmentViaAutoEnrollment", REGION_FIELD, entity);
    }

    private MessageData cloudAutoEnrollmentSupportedOnlyOnSSPPlatforms() {
        return new MessageData("VAL.cloudAutoEnrollmentNotSupported");
    }

    private MessageData newAccountTypeNotPresentMessage(final CloudEnrollmentImmediate entity) {
        return new MessageData("VAL.accountTypeNotPresent", ACCOUNT_TYPE_FIELD, entity);
    }

    private MessageData newAccountTypeNotSupportedMessage(final CloudEnrollmentImmediate entity) {
        return new MessageData("VAL.accountTypeNotSupported", ACCOUNT_TYPE_FIELD, entity);
    }

    private MessageData newInvalidActionMessage(final CloudEnrollmentImmediate entity, final ActionType actionType) {
        return new MessageData("VAL.invalidAction", entity, actionType.toString());
    }

    private MessageData newDeviceMustBeSmartLicensedMessage(final CloudEnrollmentImmediate entity) {
        // String.valueOf turns the account type into the message argument; this message is built
        // only for SMART_VIRTUAL_ACCOUNT requests.
        return new MessageData("VAL.deviceMustBeSmartLicensed", ACCOUNT_TYPE_FIELD, entity,
                String.valueOf(entity.getAccountType()));
    }

    private MessageData newDeviceAlreadyEnrolledMessage() {
        return new MessageData("VAL.deviceAlreadyEnrolled");
    }

    private MessageData newDeviceEnrollmentAlreadyInProgressMessage() {
        return new MessageData("VAL.deviceEnrollmentAlreadyInProgress");
    }

    private boolean isDeviceBaseLicensed() {
        // The singleton is wrapped in Optional so that a missing status counts as not licensed.
        Optional<SmartAgentStatus> smartAgentStatus= Optional.ofNullable(Entities.getSingleton(managementEntityRepository, SmartAgentStatus.class));

        // Licensed means REGISTERED, UNIVERSAL_PLR or EVAL; any other registration status fails
        // the auto-enrollment check.
        return smartAgentStatus.isPresent()
                &&
                (
                smartAgentStatus.get().getRegistrationStatus() == RegistrationStatus.REGISTERED
                || smartAgentStatus.get().getRegistrationStatus() == RegistrationStatus.UNIVERSAL_PLR
                || smartAgentStatus.get().getRegistrationStatus() == RegistrationStatus.EVAL
                );
    }
}
