/*
 * Gathers shared string keys: profile and property names, platform profile names, cache keys and
 * common field names. EncryptionKeyBootstrap stores the encryption key under ENCRYPTION_KEY as
 * text and under ENCRYPTION_KEY64 as the Base64-decoded byte array, so readers of the two keys get
 * different types.
 */
package com.cisco.ngfw.onbox.constants;

public interface CommonConstants {
    String APPLICATION_PROFILE = "application.profile";
    String APPLICATION_HWPROFILE = "application.hwprofile";
    String SERVER_MODE = "server-mode";
    String DEFAULT_PLATFORM = "default-platform";
    String SSP_PLATFORM = "ssp-platform";
    /**
     * Written in Spring's profile-negation form, where a leading '!' means the profile named after
     * it must not be active.
     */
    String NON_SSP_PLATFORM = "!ssp-platform";
    String WESTMINISTER_PLATFORM = "westminister-platform";
    String WESTMINISTER_DESKTOP_PLATFORM = "westminster-desktop-platform";
    String MIO_PLATFORM = "mio-platform";
    String VIRTUAL_PLATFORM = "virtual-platform";
    String LICENSE_KEY = "license";
    String EXPORT_CONTROL_KEY = "exportcontrolkey";
    String ENCRYPTION_KEY = "encryptionkey";
    String ENCRYPTION_KEY64 = "encryptionkey64";
    String OLD_ENCRYPTION_KEY = "oldencryptionkey";
    String USER_KEY = "user";
    String DEPLOYMENT_DATA_KEY = "deployment-data";
    String SPRING_PROFILES_ACTIVE = "spring.profiles.active";
    String SYSTEM_USER="system-user";
    String CLI_SUPPORTED_COMMAND="cli-supported-command";
    String CLI_SKIP_COMMAND = "cli-skip-command";
    String CLI_SKIP_COMMAND_MAX_MIN = "cli-skip-command-max-min";
    String CLI_SYSTEM_BLOCKED_COMMANDS = "cli-system-blocked-commands";
    String VERSION = "version";
    String USER_ROLE_SUFFIX = "-user-role";
    String RBACRESOURCE_SET = "rbacResourceSet";
    String UUID = "uuid";
    String TYPE = "type";
    /**
     * KIND and TYPE hold the same string, so code using either name reads or writes the same
     * field.
     */
    String KIND = "type";
    String ID = "id";
    String FTD_API_USER = "www";
    String FTD_API_USER_GROUP = "www";
    String RESTORED_FROM_DIFFERENT_DEVICE = "restoredFromDifferentDevice";
    String SLA_OPERATIONAL_KEY ="sla-operational-entities";
    String SSL_CIPHER_LICENSE_CHANGE_DEPLOYMENT = "sslCipherLicenseChangeDeployment";

}
