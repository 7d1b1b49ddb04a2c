/*
 * Holds the message template keys for cloud region, enrollment, registration, connector and
 * related notices and errors as String constants, so callers refer to a constant instead of
 * repeating the key text. Every value is a dotted key whose first segment is either VAL or
 * GENERAL, and that segment is part of the stored string itself. Because each field is a
 * compile-time constant, Java copies its value into the class files of any code that reads it, so
 * changing a key means recompiling those callers too.
 */
package com.cisco.ngfw.onbox.exceptions.messages;

/**
 * Declared as an interface with fields only; any field in an interface is implicitly public,
 * static and final, so the modifiers written on each line change nothing and no instance is ever
 * needed to read a key.
 */
public interface CloudServicesMessageTemplateNames {
    /* General cloud message template names */
    public static final String VAL_CLOUD_REGION_WITH_REGION_DOES_NOT_EXIST ="VAL.cloudRegionWithRegionDoesNotExist";
    /**
     * The constant name contains WITH but the key does not, so the name cannot be rebuilt from the
     * key; search by the string value when tracing where this message is defined or used.
     */
    public static final String VAL_CLOUD_REGION_WITH_IS_REQUIRED_FOR_ENROLLMENT ="VAL.cloudRegionIsRequiredForEnrollment";
    public static final String VAL_CLOUD_REGION_UNSUPPORTED_METHOD ="VAL.cloudRegionUnsupportedMethod";
    public static final String VAL_BOTH_CLOUD_REGION_AND_ACTION_TYPE_CANNOT_BE_NULL = "VAL.bothCloudRegionAndActionTypeCannotBeNull";
    public static final String VAL_DEVICE_ALREADY_ENROLLED = "VAL.deviceAlreadyEnrolled";
    public static final String VAL_DEVICE_NOT_ENROLLED = "VAL.deviceNotEnrolled";
    public static final String VAL_DEVICE_UNENROLL_ALREADY_IN_PROGRESS = "VAL.deviceUnenrollAlreadyInProgress";
    public static final String VAL_DEVICE_ENROLLMENT_ALREADY_IN_PROGRESS = "VAL.deviceEnrollmentAlreadyInProgress";

    /**
     * This key sits above the Cisco SSE heading while the related unregistration keys sit below
     * it; field order in an interface has no effect on values, so moving it is harmless.
     */
    public static final String GENERAL_CISCO_SSE_UNREGISTRATION_SUCCESSFUL = "GENERAL.ciscoSseUnregistrationSuccessful";

    /* Cisco SSE message template names */
    public static final String GENERAL_CISCO_SSE_REGISTRATION_FAILED = "GENERAL.ciscoSseRegistrationFailed";
    public static final String GENERAL_CISCO_SSE_UNREGISTRATION_FAILED = "GENERAL.ciscoSseUnregistrationFailed";
    public static final String GENERAL_CISCO_SSE_UNREGISTRATION_REQUEST_WAS_NOT_FULFILLED = "GENERAL.ciscoSseUnregistrationRequestWasNotFulfilled";
    public static final String GENERAL_CISCO_SSE_UNREGISTRATION_IN_PROGRESS = "GENERAL.ciscoSseUnregistrationInProgress";

    public static final String VAL_CLOUD_SERVICE_INFO_UNSUPPORTED_METHOD ="VAL.cloudServiceInfoUnsupportedMethod";
    /**
     * The key spells out its whole condition in one identifier; keep the constant name and the
     * string in step by hand, since nothing here ties their wording together.
     */
    public static final String VAL_CDO_TOKEN_NOT_NULL_IF_ACTION_NULL_OR_AUTO_ENROLL_NETWORK_PARTICIPATION ="VAL.cdoTokenNotNullIfActionNullOrAutoEnrollNetworkParticipation";

    public static final String GENERAL_CLOUD_REGION_CERTIFICATE_NOT_RECEIVED ="GENERAL.cloudRegionCertificateNotReceived";
    public static final String GENERAL_CLOUD_REGION_INVALID_CERTIFICATE ="GENERAL.cloudRegionInvalidCertificate";
    public static final String GENERAL_CLOUD_REGION_CERTIFICATE_PATH_NOT_FOUND ="GENERAL.cloudRegionCertificatePathNotFound";
    /**
     * The constant name says CLOUD_DATA while the key says connectorData, so the two differ in
     * wording and only the string value is what callers actually pass along.
     */
    public static final String GENERAL_CLOUD_DATA_DIRECTORY_NOT_FOUND ="GENERAL.connectorDataDirectoryNotFound";

    /** SSE Service getter template names */
    public static final String GENERAL_SSE_CONFIGURATION_NOT_FOUND ="GENERAL.sseConfigurationNotFound";

    /** SSE Service getter template names */
    public static final String GENERAL_CLOUD_SERVICE_WAS_NOT_FOUND_IN_DATABASE ="GENERAL.cloudServiceWasNotFoundInDatabase";

    /** General cloud enrollment template names*/
    public static final String GENERAL_CLOUD_SERVICE_ENABLING_JOB_WAS_CREATED = "GENERAL.cloudServiceEnablingJobWasCreated";

    /**
     * A GENERAL key describing a started action rather than a failure, which shows the GENERAL
     * prefix covers progress notices as well as errors.
     */
    public static final String GENERAL_CLOUD_ENROLLMENT_DELETE_IS_STARTED = "GENERAL.cloudEnrollmentDeleteIsStarted";

    public static final String VAL_DEVICE_MUST_BE_SMART_LICENSED = "VAL.deviceMustBeSmartLicensed";



    /** Device onboarding message template names */
    public static final String DEVICE_REGISTRATION_CONTEXT_CREATION_IN_PROGRESS ="GENERAL.deviceRegistrationContextCreationInprogress";

    /* Cisco SSE template names */
    public static final String VAL_CDO_TOKEN_TOO_LONG ="VAL.cdoTokenTooLong";

    public static final String VAL_CLOUD_SERVICE_CANNOT_BE_ENABLED_IF_NOT_ENROLLED = "VAL.cloudServiceCannotBeEnabledIfNotEnrolled";

    public static final String VAL_INVALID_CONNECTION_EVENT_TYPES ="VAL.invalidConnectionEventTypes";

    /**
     * Separate from the invalid event types key above, so an empty set and a set with bad entries
     * can be reported with different messages.
     */
    public static final String VAL_CLOUD_EVENTS_CAN_NOT_BE_ENABLED_WITH_EMPTY_EVENT_TYPES ="VAL.cloudEventsCanNotBeEnabledWithEmptyEventTypes";

    public static final String VAL_CLOUD_EVENTS_CAN_NOT_BE_TOGGLED = "VAL.cloudEventsCanNotBeToggled";

    public static final String VAL_ACCOUNT_TYPE_NOT_PRESENT = "VAL.accountTypeNotPresent";

    public static final String VAL_ACCOUNT_TYPE_NOT_SUPPORTED = "VAL.accountTypeNotSupported";

    /**
     * One of two redundant token keys; the auto enrollment variant appears further down with its
     * own string, so the two cases stay distinguishable.
     */
    public static final String VAL_REDUNDANT_TOKEN_FOR_ENROLLMENT_VIA_SMART_LICENSE ="VAL.redundantTokenForEnrollmentViaSmartLicense";

    public static final String VAL_NULL_AUTH_TOKEN = "VAL.nullAuthToken";
    /**
     * The digits in the name and the key are only part of the identifier text; nothing in this
     * interface reads them as a number.
     */
    public static final String VAL_AUTH_TOKEN_NOT_EQUAL_32 = "VAL.authTokenNotEqual32";
    public static final String VAL_AUTH_TOKEN_CONTAIN_SPECIAL_CHAR = "VAL.authTokenContainSpecialChar";

    /**
     * These context keys all use the VAL prefix, yet the last of the run reports a success, so the
     * prefix alone does not tell failure from success in this group.
     */
    public static final String VAL_CONTEXT_CREATION_FAILED = "VAL.contextCreationFailed";
    public static final String VAL_CONTEXT_GET_FAILED = "VAL.contextGetFailed";
    public static final String VAL_CONTEXT_UPDATE_FAILED = "VAL.contextUpdateFailed";
    public static final String VAL_CONTEXT_ACTIVATION_FAILED = "VAL.contextActivationFailed";
    public static final String VAL_CONTEXT_STATUS_FAILED = "VAL.contextStatusFailed";
    public static final String VAL_CONTEXT_DELETION_FAILED = "VAL.contextDeletionFailed";
    public static final String VAL_CONTEXT_RETRIEVE_FAILED = "VAL.contextRetrieveFailed";
    public static final String VAL_CONTEXT_DELETION_SUCCEED = "VAL.contextDeletionSucceed";

    public static final String VAL_CONNECTOR_IO_ERROR = "VAL.connectorIOError";
    public static final String VAL_CONNECTOR_MSG_SEND_ERROR = "VAL.connectorMsgSendError";
    public static final String VAL_CONNECTOR_GENERATE_TOKEN_ERROR = "VAL.connectorGenerateTokenError";
    public static final String VAL_CONNECTOR_RESET_ERROR = "VAL.connectorResetError";

    /**
     * A single catch-all key for thread problems, with no finer split by cause in this interface.
     */
    public static final String VAL_THREAD_ERROR = "VAL.threadError";

    public static final String VAL_ERROR_DURING_INFO_FETCH_FROM_SYS = "VAL.errorDuringInfoFetchFromSys";

    public static final String VAL_UNKNOWN_HOST_NAME = "VAL.unknownHostName";
    public static final String VAL_UNKNOWN_HOST_IP = "VAL.unknownHostIP";
    public static final String VAL_REGISTRATION_FAILURE = "VAL.registrationFailure";

    /**
     * This and several names below drop the GENERAL_ prefix that their keys still carry, so the
     * name prefix cannot be used to find which segment a key belongs to.
     */
    public static final String DEVICE_ALREADY_REGISTERED = "GENERAL.deviceAlreadyRegistered";
    /**
     * The name says REGISTRATION_FAILED while the key says ContextActivationFailed; renaming one
     * does not change the other.
     */
    public static final String DEVICE_CONTEXT_REGISTRATION_FAILED = "GENERAL.deviceContextActivationFailed";

    public static final String CLOUD_SERVICE_ENABLING_IN_PROGRESS = "GENERAL.cloudServiceEnablingInProgress";

    public static final String CLOUD_SERVICE_ENABLING_SUCCESS = "GENERAL.cloudServiceEnablingSuccess";
    public static final String CLOUD_SERVICE_ENABLING_FAILURE = "GENERAL.cloudServiceEnablingFailure";
    /**
     * Along with the two keys above it, this name lacks a GENERAL_ prefix, yet its string is a
     * GENERAL key.
     */
    public static final String CLOUD_SERVICE_ENABLING_NEEDS_CLOUD_ENROLLMENT = "GENERAL.cloudServiceEnablingNeedsCloudEnrollment";

    public static final String GENERAL_DEVICE_SUCCESSFULLY_ENROLLED_IN_CLOUD = "GENERAL.deviceSuccessfullyEnrolledInCloud";
    public static final String GENERAL_DEVICE_ENROLLMENT_INITIALIZED = "GENERAL.deviceEnrollmentInitialized";
    public static final String GENERAL_WAITING_FOR_SMART_LICENSE_REGISTRATION = "GENERAL.waitingForSmartLicenseRegistration";
    /**
     * The name says CLOUD_SERVICES_ENROLLMENT_FAILED while the key reads
     * deviceFailedToEnrollInCloudService, so match on the string value when searching.
     */
    public static final String GENERAL_CLOUD_SERVICES_ENROLLMENT_FAILED = "GENERAL.deviceFailedToEnrollInCloudService";
    public static final String GENERAL_FAILED_TO_GENERATE_TOKEN_VIA_SMART_LICENSE = "GENERAL.failedToGenerateTokenViaSmartLicense";
    public static final String GENERAL_FAILED_TO_SEND_TELEMETRY_DATA = "GENERAL.failedToSendTelemetryData";
    public static final String GENERAL_DEVICE_ENROLLMENT_REQUIRED_FOR_THIS_OPERATION = "GENERAL.deviceEnrollmentRequiredForThisOperation";

    public static final String GENERAL_FAILED_TO_TOGGLE_CLOUD_SERVICE_STATE = "GENERAL.failedToToggleCloudServiceState";

    public static final String GENERAL_SMART_LICENSE_REGISTRATION_REQUIRED = "GENERAL.smartLicenseRegistrationRequired";

    /**
     * Distinct from the VAL key for an enrollment already in progress near the top; one sits under
     * GENERAL and the other under VAL, so they are separate entries.
     */
    public static final String GENERAL_DEVICE_ENROLLMENT_IN_PROGRESS = "GENERAL.deviceEnrollmentInProgress";
    public static final String GENERAL_CLOUD_ENROLLMENT_NOT_STARTED_DUE_TO_FAILED_SMART_LICENSE = "GENERAL.cloudEnrollmentNotStartedDueToFailedSmartLicense";

    // Cloud Registration Error Codes
    public static final String GENERAL_CLOUD_REGISTRATION_CONNECTOR_INTERNAL_ERROR = "GENERAL.cloudRegistrationConnectorInternalError";
    /**
     * Registration, enrollment, refresh and unregistration each get a block of parallel connection
     * outcome keys; an outcome that applies to all four needs one new key in each block.
     */
    public static final String GENERAL_CLOUD_REGISTRATION_FAILED_DUE_TO_INVALID_TOKEN = "GENERAL.cloudRegistrationFailedDueToInvalidToken";
    public static final String GENERAL_CLOUD_REGISTRATION_CONNECTION_FAILED = "GENERAL.cloudRegistrationConnectionFailed";
    public static final String GENERAL_CLOUD_REGISTRATION_INTERNAL_ERROR = "GENERAL.cloudRegistrationInternalError";
    public static final String GENERAL_CLOUD_REGISTRATION_DROPPED_CONNECTION = "GENERAL.cloudRegistrationDroppedConnection";
    public static final String GENERAL_CLOUD_REGISTRATION_CONNECTION_UNAUTHORIZED = "GENERAL.cloudRegistrationConnectionUnauthorized";
    public static final String GENERAL_CLOUD_REGISTRATION_CONNECTION_FORBIDDEN = "GENERAL.cloudRegistrationConnectionForbidden";
    public static final String GENERAL_CLOUD_REGISTRATION_FAILED_RESOLVE_FQDN = "GENERAL.cloudRegistrationFailedResolveFqdn";

    // Cloud Enrollment Error Codes
    public static final String GENERAL_CLOUD_ENROLLMENT_CONNECTOR_INTERNAL_ERROR = "GENERAL.cloudEnrollmentConnectorInternalError";
    /**
     * Unlike the registration block above, the enrollment block has no key for an invalid token.
     */
    public static final String GENERAL_CLOUD_ENROLLMENT_CONNECTION_FAILED = "GENERAL.cloudEnrollmentConnectionFailed";
    public static final String GENERAL_CLOUD_ENROLLMENT_INTERNAL_ERROR = "GENERAL.cloudEnrollmentInternalError";
    public static final String GENERAL_CLOUD_ENROLLMENT_DROPPED_CONNECTION = "GENERAL.cloudEnrollmentDroppedConnection";
    public static final String GENERAL_CLOUD_ENROLLMENT_CONNECTION_UNAUTHORIZED = "GENERAL.cloudEnrollmentConnectionUnauthorized";
    public static final String GENERAL_CLOUD_ENROLLMENT_CONNECTION_FORBIDDEN = "GENERAL.cloudEnrollmentConnectionForbidden";
    /**
     * This entry ends in ConnectionFqdn, while the registration, refresh and unregistration blocks
     * use FailedResolveFqdn for their matching keys, so the pattern cannot be relied on across
     * blocks.
     */
    public static final String GENERAL_CLOUD_ENROLLMENT_CONNECTION_FQDN = "GENERAL.cloudEnrollmentConnectionFqdn";

    // Cloud Registration Refresh Error Codes
    public static final String GENERAL_CLOUD_REGISTRATION_REFRESH_FAILED = "GENERAL.cloudRegistrationRefreshFailed";
    /**
     * Only the refresh block carries a generic failure key next to its specific connection outcome
     * keys.
     */
    public static final String GENERAL_CLOUD_REGISTRATION_REFRESH_CONNECTOR_INTERNAL_ERROR = "GENERAL.cloudRegistrationRefreshConnectorInternalError";
    public static final String GENERAL_CLOUD_REGISTRATION_REFRESH_CONNECTION_FAILED = "GENERAL.cloudRegistrationRefreshConnectionFailed";
    public static final String GENERAL_CLOUD_REGISTRATION_REFRESH_INTERNAL_ERROR = "GENERAL.cloudRegistrationRefreshInternalError";
    public static final String GENERAL_CLOUD_REGISTRATION_REFRESH_DROPPED_CONNECTION = "GENERAL.cloudRegistrationRefreshDroppedConnection";
    public static final String GENERAL_CLOUD_REGISTRATION_REFRESH_CONNECTION_UNAUTHORIZED = "GENERAL.cloudRegistrationRefreshConnectionUnauthorized";
    public static final String GENERAL_CLOUD_REGISTRATION_REFRESH_CONNECTION_FORBIDDEN = "GENERAL.cloudRegistrationRefreshConnectionForbidden";
    public static final String GENERAL_CLOUD_REGISTRATION_REFRESH_FAILED_RESOLVE_FQDN = "GENERAL.cloudRegistrationRefreshFailedResolveFqdn";

    // Cloud Unregistration Error Codes
    public static final String GENERAL_CLOUD_UNREGISTRATION_CONNECTOR_INTERNAL_ERROR = "GENERAL.cloudUnregistrationConnectorInternalError";
    public static final String GENERAL_CLOUD_UNREGISTRATION_CONNECTION_FAILED = "GENERAL.cloudUnregistrationConnectionFailed";
    public static final String GENERAL_CLOUD_UNREGISTRATION_INTERNAL_ERROR = "GENERAL.cloudUnregistrationInternalError";
    public static final String GENERAL_CLOUD_UNREGISTRATION_DROPPED_CONNECTION = "GENERAL.cloudUnregistrationDroppedConnection";
    public static final String GENERAL_CLOUD_UNREGISTRATION_CONNECTION_UNAUTHORIZED = "GENERAL.cloudUnregistrationConnectionUnauthorized";
    public static final String GENERAL_CLOUD_UNREGISTRATION_CONNECTION_FORBIDDEN = "GENERAL.cloudUnregistrationConnectionForbidden";
    public static final String GENERAL_CLOUD_UNREGISTRATION_FAILED_RESOLVE_FQDN = "GENERAL.cloudUnregistrationFailedResolveFqdn";

    // SSM Exceptions
    public static final String GENERAL_CLOUD_SERVICES_MESSAGING_CONNECTION_FAILED = "GENERAL.cloudServicesMessagingConnectionFailed";

    // Re-registration failed errors
    public static final String GENERAL_CLOUD_REREGISTRATION_PARSE_ERROR = "GENERAL.cloudServicesReRegistrationParseFailed";
    /**
     * The name uses REREGISTRATION with a DEACTIVATE_ERROR suffix while the key reads
     * cloudServicesReRegistrationDeactivateFailed; the constant and string differ in both spelling
     * and suffix.
     */
    public static final String GENERAL_CLOUD_REREGISTRATION_DEACTIVATE_ERROR = "GENERAL.cloudServicesReRegistrationDeactivateFailed";
    public static final String GENERAL_CLOUD_REREGISTRATION_ACTIVATION_ERROR = "GENERAL.cloudServicesReRegistrationActivateFailed";

    // Auto enrollment validation errors
    public static final String VAL_REDUNDANT_TOKEN_FOR_ENROLLMENT_VIA_AUTO_ENROLLMENT = "VAL.redundantTokenForEnrollmentViaAutoEnrollment";
    public static final String VAL_REDUNDANT_REGION_FOR_ENROLLMENT_VIA_AUTO_ENROLLMENT = "VAL.redundantRegionForEnrollmentViaAutoEnrollment";
    /**
     * The name includes OPTION_NOT_SUPPORTED but the key is cloudAutoEnrollmentNotSupported, so
     * the word Option appears only in the constant name.
     */
    public static final String VAL_CLOUD_AUTO_ENROLLMENT_OPTION_NOT_SUPPORTED = "VAL.cloudAutoEnrollmentNotSupported";

    // Auto enrollment exceptions
    public static final String VAL_SSE_GET_TOKEN_AND_REGION_FAILED = "VAL.sseGetTokenAndRegionFailed";
    public static final String VAL_ERROR_IN_ENABLING_CDO = "VAL.errorInEnablingCDO";
    public static final String VAL_CANNOT_TRIGGER_AUTO_ENROLLMENT_API = "VAL.cannotTriggerAutoEnrollmentApi";
    public static final String VAL_CANNOT_TRIGGER_AUTO_ENROLLMENT_API_WITH_HTTP_PROXY = "VAL.cannotTriggerAutoEnrollmentApiWithHTTPProxy";
    /**
     * The name has no VAL_ prefix, yet its key starts with VAL and reuses the
     * cannotTriggerAutoEnrollmentApi wording of the two keys above, extended with IfNotLicensed.
     */
    public static final String DEVICE_MUST_BE_LICENSED_FOR_LTP_ENROLLMENT = "VAL.cannotTriggerAutoEnrollmentApiIfNotLicensed";

    // LTP SUDI FMC SSE exceptions
    public static final String GENERAL_LTP_SERIAL_NUMBER_NOT_CLAIMED = "GENERAL.ltpSerialNumberNotClaimed";
    public static final String GENERAL_LTP_INVALID_SUDI_SSE_REQUEST = "GENERAL.ltpInvalidSudiSseRequest";
    public static final String GENERAL_LTP_PROXY_CONNECT_FAILURE = "GENERAL.ltpProxyConnectFailure";
    public static final String GENERAL_LTP_PROXY_AUTH_FAILURE = "GENERAL.ltpProxyAuthFailure";
    public static final String GENERAL_LTP_SUDI_BAD_REQUEST_FAILURE = "GENERAL.ltpSudiBadRequestFailure";
    /**
     * The name says NO_PROXY_SUPPORT while the key is ltpSudiProxySupportNotAvailable, so the
     * string value, not the name, is what matches any message definition.
     */
    public static final String GENERAL_LTP_NO_PROXY_SUPPORT = "GENERAL.ltpSudiProxySupportNotAvailable";
    public static final String GENERAL_LTP_SUDI_CONNECTION_ERROR = "GENERAL.ltpSudiConnectionError";
    public static final String GENERAL_LTP_SUDI_TOOL_NOT_FOUND = "GENERAL.ltpSudiToolNotFound";
    /**
     * Last key in the interface; new keys can be added anywhere since position has no effect, but
     * each must be a unique string to stay distinguishable from the others.
     */
    public static final String GENERAL_LTP_SUDI_TOOL_EXCEPTION = "GENERAL.ltpSudiToolException";

}
