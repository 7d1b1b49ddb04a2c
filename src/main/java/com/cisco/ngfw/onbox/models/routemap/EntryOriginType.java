/*
 * Enumerates route origin choices, each bound to a fixed command token that getCommandToken and
 * the EnumType override getEnumValue both return unchanged.
 */
package com.cisco.ngfw.onbox.models.routemap;

import com.cisco.ngfw.onbox.models.cli.smartcli.EnumType;

public enum EntryOriginType implements EnumType{

    LOCAL_IGP("igp"),
    INCOMPLETE("incomplete");

    private String commandToken;

    EntryOriginType(String commandToken) {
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
