/*
 * Pairs each log level with a fixed string token, which getCommandToken and the EnumType
 * getEnumValue both return unchanged.
 */
package com.cisco.ngfw.onbox.models.acl;

import com.cisco.ngfw.onbox.models.cli.smartcli.EnumType;

/**
 * Defines the log level for each standard or extended ACL entry
 */
public enum LogLevel implements EnumType {
    
    /**
     * Tokens differ from the constant names, for example ALERT gives alerts and EMERGENCY gives
     * emergencies.
     */
    ALERT("alerts"),
    CRITICAL("critical"),
    DEBUGGING("debugging"),
    EMERGENCY("emergencies"),
    ERROR("errors"),
    INFORMATIONAL("informational"),
    NOTIFICATION("notifications"),
    WARNING("warnings");
    
    private String commandToken;
    
    private LogLevel(String commandToken) {
        this.commandToken = commandToken;
    }

    public String getCommandToken() {
        return commandToken;
    }

    @Override
    public String getEnumValue() {
        return commandToken;
    }
}
