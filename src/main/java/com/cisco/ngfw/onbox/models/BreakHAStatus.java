package com.cisco.ngfw.onbox.models;

import com.cisco.ngfw.onbox.annotations.ApiPostPutBodyRequired;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * Deployment status of a break HA operation.
 */
@ApiPostPutBodyRequired(false)
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "type", defaultImpl = BreakHAStatus.class)
public class BreakHAStatus extends DeploymentStatus {
    /**
     * Interfaces on the standby after breaking HA.
     */
    public enum InterfaceOption {
        /** Disable all interfaces on the standby */
        DISABLE_INTERFACES,
        /** Enable all interfaces on the standby. */
        ENABLE_WITH_STANDBY_IP;
    }

    /**
     * Controls HA standby interfaces during a break HA deployment.
     */
    private InterfaceOption interfaceOption;

    /** @return interfaces on the standby after breaking HA */
    public InterfaceOption getInterfaceOption() {
        return interfaceOption;
    }

    /** Set interfaces on the standby after breaking HA */
    public void setInterfaceOption(InterfaceOption interfaceOption) {
        this.interfaceOption = interfaceOption;
    }

}
