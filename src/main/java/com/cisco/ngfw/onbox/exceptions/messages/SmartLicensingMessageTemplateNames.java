/*
 * Holds the message template keys for smart licensing errors and job outcomes; the exception
 * classes pass them to MessageData or ApplicationException to get their message text. Keys use two
 * prefixes: VAL for validation failures, and GENERAL for registration jobs, agent state and
 * general failures. The grouping comments mark the evaluation, smart agent initialization, license
 * validation and PLR sets. As interface fields, the constants are implicitly public static final,
 * so any class can import them statically, as most exception classes here do.
 */
package com.cisco.ngfw.onbox.exceptions.messages;

public interface SmartLicensingMessageTemplateNames
{
    /**
     * Used by EvaluationNotStartedException through a static import.
     */
    String VAL_EVAL_NOT_STARTED = "VAL.evalNotStarted";
    /**
     * Used by EvaluationAlreadyStartedException, which hands this key directly to
     * ApplicationException instead of resolving it through MessageData.
     */
    String VAL_EVAL_NOT_USED = "VAL.evalNotUsed";
    String VAL_EVAL_EXPIRED = "VAL.evalExpired";
    String VAL_NO_CONNECTION = "VAL.noConnection";
    String VAL_EXISTING_CONNECTION = "VAL.existingConnection";
    /**
     * This constant and the next drop the VAL_ prefix from their names, yet their keys still begin
     * with VAL., so search by the string value when tracing a message.
     */
    String SMART_AGENT_NOT_READY = "VAL.smartAgentNotReady";
    String SMART_AGENT_MAKING_ALREADY_IN_PROGRESS = "VAL.smartAgentMakingAlreadyInProgress";

    // smart license validation
    String GENERAL_AGENT_DELEGATE_INVALID_CONNECTION_TYPE = "GENERAL.smartAgentDelegateUnsupportedConnectionType";
    /**
     * Used by SmartAgentFactoryAlreadyEnabledException as its IllegalStateException message.
     */
    String GENERAL_SMART_LICENSE_SMART_AGENT_ALREADY_ENABLED = "GENERAL.smartAgentAlreadyEnabled";
    String GENERAL_SMART_LICENSE_REGISTRATION_JOB_IN_PROGRESS = "GENERAL.smartLicenseRegistrationJobInProgress";
    /**
     * This key spells Deregistration in lower case, while the failure and success keys below use
     * DeRegistration; keep each string exactly as written, because the string is the lookup key.
     */
    String GENERAL_SMART_LICENSE_DEREGISTRATION_JOB_IN_PROGRESS = "GENERAL.smartLicenseDeregistrationJobInProgress";
    String GENERAL_SMART_LICENSE_REGISTRATION_JOB_FAILED = "GENERAL.smartLicenseRegistrationJobFailed";
    String GENERAL_SMART_LICENSE_DEREGISTRATION_JOB_FAILED = "GENERAL.smartLicenseDeRegistrationJobFailed";
    String GENERAL_DEREGISTRATION_FAILED_BECAUSE_OF_NESLA = "GENERAL.smartLicenseDeRegistrationNeslaFailure";

    String GENERAL_SMART_LICENSE_REGISTRATION_JOB_COMPLETE_SUCCESSFUL = "GENERAL.smartLicenseRegistrationJobCompleteSuccessfully";
    String GENERAL_SMART_LICENSE_DEREGISTRATION_JOB_COMPLETE_SUCCESSFUL = "GENERAL.smartLicenseDeRegistrationJobCompleteSuccessfully";

    String GENERAL_EXTERNAL_SMART_LICENSE_DEREGISTRATION_JOB_COMPLETE_SUCCESSFUL = "GENERAL.externalSmartLicenseDeRegistrationJobCompleteSuccessfully";

    String GENERAL_REGISTRATION_FAILED_DUE_TO_INVALID_TOKEN = "GENERAL.registrationFailedDueToInvalidToken";

    String GENERAL_INSTANCE_EXIST = "GENERAL.instanceExist";

    String GENERAL_REGISTRATION_FAIL = "GENERAL.registrationFail";

    //SmartAgent - initialization
    String VAL_SMART_AGENT_UNINITIALIZED = "VAL.smartAgentUninitialized";
    String VAL_SMART_AGENT_INITIALIZATION_ERROR = "VAL.smartAgentInitializationError";
    /**
     * Used by SmartAgentManagerUninitializedException; the VAL_SMART_AGENT_UNINITIALIZED key above
     * belongs to SmartAgentUninitializedException.
     */
    String VAL_SMART_AGENT_MANAGER_WAS_NOT_INITIALIZED = "VAL.smartAgentManagerWasNotInitialized";
    String VAL_SMART_AGENT_MANAGER_CANNOT_BE_REMADE = "VAL.smartAgentManagerCannotBeRemade";

    // license validation
    String VAL_CANNOT_CREATE_BASE_LICENSE = "VAL.cannotCreateBaseLicense";
    String VAL_CANNOT_DELETE_BASE = "VAL.cannotDeleteBaseLicense";
    String VAL_LICENSE_ALREADY_EXISTS = "VAL.licenseAlreadyExists";
    /**
     * The constant name says license status, but the key it holds names agent status.
     */
    String VAL_INVALID_LICENSE_STATUS = "VAL.invalidAgentStatus";
    String VAL_LICENSE_VPN_ONLY_WITH_PLUS_OR_APEX = "VAL.vpnOnlyWithPlusOrApex";
    String VAL_LICENSING_JOB_IN_PROGRESS = "VAL.licensingJobInProgress";
    String VAL_INVALID_LICENSE_COUNT = "VAL.invalidLicenseCount";
    String VAL_INVALID_CONNECTION_TYPE_SYNC = "VAL.invalidConnectionTypeSync";
    String VAL_INVALID_SYNC_TYPE = "VAL.invalidSyncType";
    String VAL_INVALID_TOKEN = "VAL.invalidToken";
    String VAL_NO_TOKEN = "VAL.noToken";
    String VAL_INVALID_CONNECTION_TYPE = "VAL.invalidConnectionType";
    String VAL_INVALID_CONNECTION_TYPE_UPDATE = "VAL.invalidConnectionTypeUpdate";
    String VAL_LICENSE_VALIDATION_FAILED = "VAL.licenseValidationFailed";

    //PLR
    String VAL_UNABLE_TO_GENERATE_REQUEST_CODE = "VAL.unableToGeneratePLRRequestCode";
    String VAL_UNABLE_TO_INSTALL_AUTH_CODE = "VAL.unableToInstallPLRAuthCode";
    String VAL_PLR_AUTHORIZATION_CODE_EMPTY = "VAL.emptyPLRAuthorizationCode";
    String VAL_UNABLE_TO_GENERATE_RELEASE_CODE = "VAL.unableToGeneratePLRReleaseCode";
    String VAL_UNABLE_TO_CANCEL_PLR_RESERVATION = "VAL.unableToCancelPLRReservation";
    String VAL_UNABLE_TO_DELETE_PLR_RESERVATION = "VAL.unableToDeletePLRReservation";
    String UNEXPECTED_ERROR_PLR_DISABLE_UNSUCCESSFUL = "VAL.unexpectedPLRUnsuccessfulDisable";
    String UNEXPECTED_ERROR_PLR_INSTALLATION_UNSUCCESSFUL = "VAL.unexpectedPLRUnsuccessfulInstallation";
    String UNEXPECTED_ERROR_PLR_CANCELLATION_UNSUCCESSFUL = "VAL.unexpectedPLRUnsuccessfulCancellation";
    String UNEXPECTED_ERROR_PLR_GET_REQUEST_CODE_UNSUCCESSFUL = "VAL.unexpectedPLRUnsuccessfulGetRequestCode";
    String UNEXPECTED_ERROR_PLR_GET_RELEASE_CODE_UNSUCCESSFUL = "VAL.unexpectedPLRUnsuccessfulGetReleaseCode";
    String UNEXPECTED_ERROR_PLR_GET_AUTH_CODE_UNSUCCESSFUL = "VAL.unexpectedPLRUnsuccessfulGetAuthorizationCode";
    String VAL_UNSUPPORTED_METHOD_DELEGATE = "VAL.unsupportedMethodForCurrentDelegate";
    String UNEXPECTED_ERROR_PLR_ENABLE_UNSUCCESSFUL = "VAL.unexpectedPLRUnsuccessfulEnable";
    /**
     * This name has no VAL_ prefix, though its key begins with VAL. like the rest of the PLR
     * group.
     */
    String INVALID_RESERVATION_AUTHORIZATION_CODE = "VAL.invalidAuthorizationCode";
    String VAL_UNABLE_TO_INSTALL_RESERVATION_RESERVATION_ALREADY_INSTALLED = "VAL.unableToInstallReservationWhileReservationAlreadyInstalled";
}
