/*
 * Holds shared string keys and names as implicitly public static final fields of an interface, so
 * classes read them by name; there are no methods or state.
 */
package com.cisco.ngfw.onbox.constants;

public interface CommonConstants {

    // spring config profile
    String APPLICATION_PROFILE = "application.profile";

    String APPLICATION_HWPROFILE = "application.hwprofile";

    String SERVER_MODE = "server-mode";

    String DEFAULT_PLATFORM = "default-platform";

    String SSP_PLATFORM = "ssp-platform";

    String VIRTUAL_PLATFORM = "virtual-platform";

    String LICENSE_KEY = "license";

    String EXPORT_CONTROL_KEY = "exportcontrolkey";

    String ENCRYPTION_KEY = "encryptionkey";

    String USER_KEY = "user";

    String DEPLOYMENT_DATA_KEY = "deployment-data";

    // Spring - active profiles param
    String SPRING_PROFILES_ACTIVE = "spring.profiles.active";

    String SYSTEM_USER = "system-user";

    String CLI_SUPPORTED_COMMAND = "cli-supported-command";

    String CLI_SKIP_COMMAND = "cli-skip-command";

    String CLI_SKIP_COMMAND_MAX_MIN = "cli-skip-command-max-min";

    String CLI_SYSTEM_BLOCKED_COMMANDS = "cli-system-blocked-commands";

    /** Version key */
    String VERSION = "version";

    /**
     * Carries its own leading hyphen, so "x" + USER_ROLE_SUFFIX gives "x-user-role".
     */
    String USER_ROLE_SUFFIX = "-user-role";

    String RBACRESOURCE_SET = "rbacResourceSet";

    String UUID = "uuid";

    // API user: 'www' is used as username and group.
    String FTD_API_USER = "www";
    /**
     * Same value as FTD_API_USER but a separate constant, so the user and the group can be changed
     * independently.
     */
    String FTD_API_USER_GROUP = "www";

    String RESTORED_FROM_DIFFERENT_DEVICE = "restoredFromDifferentDevice";

}
