package com.cisco.ngfw.onbox.models.cloudmanagement;

/**
 * This enum will have the list of actions that can happen with cloud
 *
 */
public enum CloudActionType {
    TOKEN_ENROLL_CDO,
    /**
     * Add new cloud actions at the end, since any code relying on ordinal positions would shift if
     * constants were reordered.
     */
    AUTO_ENROLL_NETWORK_PARTICIPATION
}
