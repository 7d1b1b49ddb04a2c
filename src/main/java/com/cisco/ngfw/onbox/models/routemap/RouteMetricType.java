/*
 * Names the three route metric types, each carrying a command token that getCommandToken and the
 * EnumType override getEnumValue both return unchanged.
 */
package com.cisco.ngfw.onbox.models.routemap;

import com.cisco.ngfw.onbox.models.cli.smartcli.EnumType;

public enum RouteMetricType implements EnumType {

    INTERNAL("internal"),
    TYPE1("type-1"),
    TYPE2("type-2");

    private String commandToken;

    RouteMetricType(String commandToken) {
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
