/*
 * Maps URL category states to the command tokens "active", "incoming", "outgoing" and "deleted",
 * in both directions.
 */
package com.cisco.ngfw.onbox.models.enums;

import com.cisco.ngfw.onbox.models.cli.smartcli.EnumType;

import java.util.stream.Stream;

public enum URLCategoryState implements EnumType {
    URL_CATEGORY_IN_EFFECT("active"),
    URL_CATEGORY_ADDED("incoming"),
    URL_CATEGORY_DEPRECATED("outgoing"),
    URL_CATEGORY_DELETED("deleted");
    private String commandToken;

    URLCategoryState(String commandToken) {
        this.commandToken = commandToken;
    }

    public String getCommandToken() {
        return this.commandToken;
    }

    /**
     * Gives the same token as getCommandToken, so the EnumType contract and direct callers see one
     * value.
     */
    @Override
    public String getEnumValue() {
        return this.commandToken;
    }

    /**
     * Compares tokens with case-sensitive equals. "active" gives URL_CATEGORY_IN_EFFECT, while
     * "Active", an unknown token or null falls back to URL_CATEGORY_DELETED and never returns
     * null.
     */
    public static URLCategoryState toEnum(String value) {
        return Stream.of(URLCategoryState.values()).filter(ucs -> ucs.getCommandToken().equals(value)).findFirst().orElse(URLCategoryState.URL_CATEGORY_DELETED);
    }
}
