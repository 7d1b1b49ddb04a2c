/*
 * Lists the logging choices for an extended access entry, each paired with a token that both
 * getCommandToken and getEnumValue return.
 */
package com.cisco.ngfw.onbox.models.acl;

import com.cisco.ngfw.onbox.models.cli.smartcli.EnumType;

/**
 * Logging option for Extended Access Entry resource
 */
public enum LoggingOption implements EnumType {
    
    DEFAULT("default"),
    DISABLED("disabled"),
    /**
     * The token drops the underscores and is all lowercase.
     */
    PER_ACCESS_LIST_ENTRY("peraccesslistentry");
    
    private String commandToken;
    
    private LoggingOption(String commandToken) {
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
