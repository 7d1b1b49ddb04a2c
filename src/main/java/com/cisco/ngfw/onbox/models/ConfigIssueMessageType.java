package com.cisco.ngfw.onbox.models;

/**
 * Each constant carries a lowercase string value, returned by getEnumValue.
 */
public enum ConfigIssueMessageType {

    // Informational message
    INFO("info"), //$NON-NLS-1$

    // More serious problem that ideally needs corrective action
    WARNING("warning"), //$NON-NLS-1$

    // Configuration error that should be fixed
    ERROR("error"); //$NON-NLS-1$

    private String enumType;

    ConfigIssueMessageType(String enumType) {
        this.enumType = enumType;
    }

    public String getEnumValue() {
        return enumType;
    }
}
