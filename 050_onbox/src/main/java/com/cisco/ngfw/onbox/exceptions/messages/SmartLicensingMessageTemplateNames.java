/*
 * Holds the lookup keys for smart-licensing message templates. A caller puts one of these names,
 * with its argument strings, into a MessageData, as SmartLicenseJobValidator does when it reports
 * a running licensing job. Interface fields are implicitly public static final, and each value
 * here is a compile-time constant. Classes that use a name therefore get the string copied in when
 * they are compiled, and must be rebuilt if a value changes. The string value, not the field name,
 * is the key, and the two do not always read alike.
 */
package com.cisco.ngfw.onbox.exceptions.messages;

/*
These static strings define the name of a message template. The templates are referenced by their
unique names.
*/
public interface SmartLicensingMessageTemplateNames {
    public static final String VAL_EVAL_NOT_STARTED = "VAL.evalNotStarted";
    public static final String VAL_EVAL_NOT_USED = "VAL.evalNotUsed";
    public static final String VAL_EVAL_EXPIRED = "VAL.evalExpired";
    public static final String VAL_NO_CONNECTION = "VAL.noConnection";
    public static final String VAL_EXISTING_CONNECTION = "VAL.existingConnection";
    public static final String VAL_PERFORMANCE_TIERS_NOT_SUPPORTED = "VAL.performanceTiersNotSupported";
    public static final String VAL_MISSING_PERFORMANCE_TIER = "VAL.missingPerformanceTier";
    public static final String VAL_INVALID_PERFORMANCE_TIER = "VAL.invalidPerformanceTier";
    /**
     * The field says IS_NOT_CHANGED, but the key is VAL.performanceTiersNotChanged, with plural
     * Tiers. Search by the string value when tracing where this template is used.
     */
    public static final String VAL_PERFORMANCE_TIER_UPDATE_IS_NOT_CHANGED = "VAL.performanceTiersNotChanged";
    public static final String VAL_PERFORMANCE_TIER_UPDATE_IS_NOT_ALLOWED_FOR_PLR = "VAL.performanceTierUpdateNotAllowedForPLR";
    public static final String VAL_PERFORMANCE_TIER_UPDATE_IS_NOT_ALLOWED_FOR_UNREGISTERED = "VAL.performanceTierUpdateNotAllowedForUnregistered";
    /**
     * This field and the next have no VAL_ in their names, yet both values sit under the VAL. key
     * prefix.
     */
    public static final String SMART_AGENT_NOT_READY = "VAL.smartAgentNotReady";
    public static final String SMART_AGENT_MAKING_ALREADY_IN_PROGRESS = "VAL.smartAgentMakingAlreadyInProgress";
    public static final String GENERAL_AGENT_DELEGATE_INVALID_CONNECTION_TYPE = "GENERAL.smartAgentDelegateUnsupportedConnectionType";
    public static final String GENERAL_SMART_LICENSE_SMART_AGENT_ALREADY_ENABLED = "GENERAL.smartAgentAlreadyEnabled";
    /**
     * This value and the next two are plain phrases with spaces and no VAL. or GENERAL. prefix,
     * unlike the dotted keys around them.
     */
    public static final String GENERAL_LICENSE_REGISTRATION = "Cisco Smart Software Manager Registration";
    public static final String GENERAL_LICENSE_UNREGISTRATION = "Cisco Smart Software License Un-registration";
    public static final String GENERAL_LICENSE_UPDATE_PERFORMANCE_TIER = "Performance Tier Update";
    /**
     * The three JOB_IN_PROGRESS names line up with the JOB_FAILED and JOB_COMPLETE_SUCCESSFUL
     * names below. Together they give in-progress, failed and success keys for registration,
     * deregistration and performance tier update jobs.
     */
    public static final String GENERAL_SMART_LICENSE_REGISTRATION_JOB_IN_PROGRESS = "GENERAL.smartLicenseRegistrationJobInProgress";
    public static final String GENERAL_SMART_LICENSE_DEREGISTRATION_JOB_IN_PROGRESS = "GENERAL.smartLicenseDeregistrationJobInProgress";
    public static final String GENERAL_SMART_LICENSE_PERFORMANCE_TIER_UPDATE_JOB_IN_PROGRESS = "GENERAL.smartLicensePerformanceTierUpdateJobInProgress";
    public static final String GENERAL_SMART_LICENSE_REGISTRATION_JOB_FAILED = "GENERAL.smartLicenseRegistrationJobFailed";
    /**
     * The value spells DeRegistration with a capital R, while the in-progress key above uses
     * Deregistration. The keys differ by case, so copy them exactly.
     */
    public static final String GENERAL_SMART_LICENSE_DEREGISTRATION_JOB_FAILED = "GENERAL.smartLicenseDeRegistrationJobFailed";
    public static final String GENERAL_PERFORMANCE_TIER_UPDATE_JOB_FAILED = "GENERAL.smartLicensePerformanceTierUpdateJobFailed";
    /**
     * These are two more tier-update failure keys besides the plain JOB_FAILED one: one for a
     * reboot and one ending in Resync.
     */
    public static final String GENERAL_PERFORMANCE_TIER_UPDATE_FAILED_DUE_REBOOT = "GENERAL.performanceTierUpdateFailedDueReboot";
    public static final String GENERAL_PERFORMANCE_TIER_UPDATE_JOB_FAILED_RESYNC = "GENERAL.smartLicensePerformanceTierUpdateJobFailedResync";
    public static final String GENERAL_DEREGISTRATION_FAILED_BECAUSE_OF_NESLA = "GENERAL.smartLicenseDeRegistrationNeslaFailure";
    public static final String GENERAL_SMART_LICENSE_REGISTRATION_JOB_COMPLETE_SUCCESSFUL = "GENERAL.smartLicenseRegistrationJobCompleteSuccessfully";
    public static final String GENERAL_SMART_LICENSE_DEREGISTRATION_JOB_COMPLETE_SUCCESSFUL = "GENERAL.smartLicenseDeRegistrationJobCompleteSuccessfully";
    public static final String GENERAL_EXTERNAL_SMART_LICENSE_DEREGISTRATION_JOB_COMPLETE_SUCCESSFUL = "GENERAL.externalSmartLicenseDeRegistrationJobCompleteSuccessfully";
    public static final String GENERAL_PERFORMANCE_TIER_UPDATE_JOB_COMPLETE_SUCCESSFUL = "GENERAL.performanceTierUpdateJobCompleteSuccessfully";
    /**
     * This is a success key for a tier update whose release step failed. It is separate from the
     * plain success key on the line above.
     */
    public static final String GENERAL_PERFORMANCE_TIER_UPDATE_JOB_COMPLETE_SUCCESSFUL_RELEASE_FAILED = "GENERAL.performanceTierUpdateJobCompleteSuccessfullyReleaseFailed";
    public static final String GENERAL_REGISTRATION_FAILED_DUE_TO_INVALID_TOKEN = "GENERAL.registrationFailedDueToInvalidToken";
    public static final String GENERAL_INSTANCE_EXIST = "GENERAL.instanceExist";
    public static final String GENERAL_REGISTRATION_FAIL = "GENERAL.registrationFail";

    /**
     * From here the values reuse the VAL. prefix for agent, license and PLR checks, even where the
     * field name lacks VAL_.
     */
    public static final String VAL_SMART_AGENT_UNINITIALIZED = "VAL.smartAgentUninitialized";
    public static final String VAL_SMART_AGENT_INITIALIZATION_ERROR = "VAL.smartAgentInitializationError";
    public static final String VAL_SMART_AGENT_MANAGER_WAS_NOT_INITIALIZED = "VAL.smartAgentManagerWasNotInitialized";
    public static final String VAL_SMART_AGENT_MANAGER_CANNOT_BE_REMADE = "VAL.smartAgentManagerCannotBeRemade";
    public static final String VAL_CANNOT_CREATE_BASE_LICENSE = "VAL.cannotCreateBaseLicense";
    /**
     * The field ends in BASE, but the key ends in BaseLicense.
     */
    public static final String VAL_CANNOT_DELETE_BASE = "VAL.cannotDeleteBaseLicense";
    public static final String VAL_LICENSE_ALREADY_EXISTS = "VAL.licenseAlreadyExists";
    /**
     * The field says LICENSE_STATUS, but the key says invalidAgentStatus.
     */
    public static final String VAL_INVALID_LICENSE_STATUS = "VAL.invalidAgentStatus";
    public static final String VAL_LICENSE_VPN_ONLY_WITH_PLUS_OR_APEX = "VAL.vpnOnlyWithPlusOrApex";
    /**
     * SmartLicenseJobValidator adds one MessageData under this name for each queued or in-progress
     * LicenseJobHistory. It passes that job's name as the single argument, so two running jobs
     * yield two entries.
     */
    public static final String VAL_LICENSING_JOB_IN_PROGRESS = "VAL.licensingJobInProgress";
    public static final String VAL_INVALID_LICENSE_COUNT = "VAL.invalidLicenseCount";
    public static final String VAL_INVALID_CONNECTION_TYPE_SYNC = "VAL.invalidConnectionTypeSync";
    public static final String VAL_INVALID_SYNC_TYPE = "VAL.invalidSyncType";
    public static final String VAL_INVALID_TOKEN = "VAL.invalidToken";
    public static final String VAL_NO_TOKEN = "VAL.noToken";
    public static final String VAL_INVALID_CONNECTION_TYPE = "VAL.invalidConnectionType";
    public static final String VAL_INVALID_CONNECTION_TYPE_UPDATE =
            "VAL.invalidConnectionTypeUpdate";
    public static final String VAL_LICENSE_VALIDATION_FAILED = "VAL.licenseValidationFailed";
    /**
     * Keys in this run put PLR in the value even where the field omits it. For example,
     * VAL_UNABLE_TO_GENERATE_REQUEST_CODE maps to VAL.unableToGeneratePLRRequestCode.
     */
    public static final String VAL_UNABLE_TO_GENERATE_REQUEST_CODE =
        "VAL.unableToGeneratePLRRequestCode";
    public static final String VAL_UNABLE_TO_INSTALL_AUTH_CODE = "VAL.unableToInstallPLRAuthCode";
    public static final String VAL_PLR_AUTHORIZATION_CODE_EMPTY = "VAL.emptyPLRAuthorizationCode";
    public static final String VAL_UNABLE_TO_GENERATE_RELEASE_CODE =
        "VAL.unableToGeneratePLRReleaseCode";
    public static final String VAL_UNABLE_TO_CANCEL_PLR_RESERVATION =
        "VAL.unableToCancelPLRReservation";
    public static final String VAL_UNABLE_TO_DELETE_PLR_RESERVATION =
        "VAL.unableToDeletePLRReservation";
    /**
     * Six UNEXPECTED_ERROR_PLR names start here, and a seventh, for enable, follows
     * VAL_UNSUPPORTED_METHOD_DELEGATE. Each value begins with VAL.unexpectedPLRUnsuccessful.
     */
    public static final String UNEXPECTED_ERROR_PLR_DISABLE_UNSUCCESSFUL =
        "VAL.unexpectedPLRUnsuccessfulDisable";
    public static final String UNEXPECTED_ERROR_PLR_INSTALLATION_UNSUCCESSFUL =
        "VAL.unexpectedPLRUnsuccessfulInstallation";
    public static final String UNEXPECTED_ERROR_PLR_CANCELLATION_UNSUCCESSFUL =
        "VAL.unexpectedPLRUnsuccessfulCancellation";
    public static final String UNEXPECTED_ERROR_PLR_GET_REQUEST_CODE_UNSUCCESSFUL =
        "VAL.unexpectedPLRUnsuccessfulGetRequestCode";
    public static final String UNEXPECTED_ERROR_PLR_GET_RELEASE_CODE_UNSUCCESSFUL =
        "VAL.unexpectedPLRUnsuccessfulGetReleaseCode";
    public static final String UNEXPECTED_ERROR_PLR_GET_AUTH_CODE_UNSUCCESSFUL =
        "VAL.unexpectedPLRUnsuccessfulGetAuthorizationCode";
    public static final String VAL_UNSUPPORTED_METHOD_DELEGATE =
                               "VAL.unsupportedMethodForCurrentDelegate";
    public static final String UNEXPECTED_ERROR_PLR_ENABLE_UNSUCCESSFUL =
                               "VAL.unexpectedPLRUnsuccessfulEnable";
    /**
     * The field mentions RESERVATION, but the key is VAL.invalidAuthorizationCode, with neither
     * PLR nor Reservation in it.
     */
    public static final String INVALID_RESERVATION_AUTHORIZATION_CODE =
                               "VAL.invalidAuthorizationCode";
    public static final String VAL_UNABLE_TO_INSTALL_RESERVATION_RESERVATION_ALREADY_INSTALLED =
                               "VAL.unableToInstallReservationWhileReservationAlreadyInstalled";
    public static final String VAL_UNABLE_TO_RETRIEVE_TIERS = "VAL.unableToRetrieveTiers";
    public static final String VAL_INVALID_PLATFORM = "VAL.invalidPlatform";
    /**
     * The value keeps the field's wording. The earlier VAL_UNSUPPORTED_METHOD_DELEGATE maps to the
     * different key unsupportedMethodForCurrentDelegate.
     */
    public static final String VAL_PERFORMANCE_TIER_UNSUPPORTED_METHOD =
                               "VAL.performanceTierUnsupportedMethod";
}
