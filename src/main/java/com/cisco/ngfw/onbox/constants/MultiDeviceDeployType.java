/*
 * Maps each deployment kind to the name the dispatcher expects; callers store value(), not the
 * constant's Java name.
 */
package com.cisco.ngfw.onbox.constants;

/**
 * Kind of a deployment as the deployment database tells it to the config dispatcher (table
 * multi_device_deploy_type). The values are the dispatcher's deployment type names.
 */
public enum MultiDeviceDeployType {

    ASA_DEPLOY_TYPE("NORMAL_DEPLOYMENT"),
    LINA_ONLY_DEPLOYMENT("LINA_ONLY_DEPLOYMENT"),
    SSP_DEPLOY_TYPE("SSP_PLUS_FTD_DEPLOY"),
    SSP_HA_DEPLOY_TYPE("SSP_FTD_HA_DEPLOY"),
    HA_DEPLOY_TYPE_BECOME_PRIMARY("BECOME_HA_PRIMARY"),
    HA_DEPLOY_TYPE_BECOME_SECONDARY("BECOME_HA_SECONDARY"),
    HA_DEPLOY_TYPE_BREAK("BECOME_STAND_ALONE"),
    HA_DEPLOY_TYPE_BREAK_FORCE("BECOME_STAND_ALONE_FORCE");

    /**
     * The dispatcher's name, fixed per constant when the enum is loaded.
     */
    private final String value;

    MultiDeviceDeployType(String value) {
        this.value = value;
    }

    /**
     * For example, ASA_DEPLOY_TYPE.value() gives "NORMAL_DEPLOYMENT" while its name() gives
     * "ASA_DEPLOY_TYPE", so the two must not be swapped when writing the table.
     */
    public String value() {
        return value;
    }
}
