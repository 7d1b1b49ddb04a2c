/*
 * Spring profile names as string constants, usable in annotations such as @Profile.
 */
package com.cisco.ngfw.onbox.constants;

public interface ApplicationProfiles {
    String PRODUCTION = "production";
    String DEVELOPMENT = "dev";
    String TEST = "test";
    String CLOUD_MANAGER = "cloudmgr";
}
