/*
 * Permit or deny action whose constants each carry a lowercase command token; getEnumValue and
 * getCommandToken both return that token.
 */
package com.cisco.ngfw.onbox.models;

import com.cisco.ngfw.onbox.models.cli.smartcli.EnumType;

public enum EntryAction implements EnumType {
    PERMIT("permit"),
    DENY("deny");

    private String commandToken;


    EntryAction(String commandToken) {
        this.commandToken = commandToken;
    }

    public String getCommandToken() {
        return commandToken;
    }

    @Override
    public String getEnumValue() {
        return this.commandToken;
    }

}
