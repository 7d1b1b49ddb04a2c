/*
 * Enumerates kinds of rule package update, each with a fixed integer code from 0 to 5, and maps
 * codes and lowercase names back to constants; get and getByName return null for anything
 * unmatched.
 */
package com.cisco.ngfw.onbox.lsp.service;

public enum LSPUpdateType {

    VERSION_TOGGLE(0),
    LSP_UPDATE(1),
    HA_LSP_UPDATE(2),
    FRESH_INSTALL(3),
    FORCE_INSTALL(4),
    SNORT_UPGRADE(5);

    /**
     * The code given to each constant; get maps these same values back, so both must be kept in
     * step when a constant is added.
     */
    private final Integer value;

    static public LSPUpdateType get(final Integer value) {
        // Switching on a boxed Integer unboxes it, so a null value throws NullPointerException
        // instead of reaching default.
        switch (value) {
            case 0: {
                return LSPUpdateType.VERSION_TOGGLE;
            }
            case 1: {
                return LSPUpdateType.LSP_UPDATE;
            }
            case 2: {
                return LSPUpdateType.HA_LSP_UPDATE;
            }
            case 3: {
                return LSPUpdateType.FRESH_INSTALL;
            }
            case 4: {
                return LSPUpdateType.FORCE_INSTALL;
            }
            case 5: {
                return LSPUpdateType.SNORT_UPGRADE;
            }
            default: {
                return null;
            }
        }
    }

    static public LSPUpdateType getByName(final String name) {
        // Names match only in lowercase: "lsp_update" gives LSP_UPDATE but "LSP_UPDATE" gives
        // null. A null name throws NullPointerException from the string switch.
        switch (name) {
            case "version_toggle": {
                return LSPUpdateType.VERSION_TOGGLE;
            }
            case "lsp_update": {
                return LSPUpdateType.LSP_UPDATE;
            }
            case "ha_lsp_update": {
                return LSPUpdateType.HA_LSP_UPDATE;
            }
            case "fresh_install": {
                return LSPUpdateType.FRESH_INSTALL;
            }
            case "force_install": {
                return LSPUpdateType.FORCE_INSTALL;
            }
            case "snort_upgrade": {
                return LSPUpdateType.SNORT_UPGRADE;
            }
            default: {
                return null;
            }
        }
    }

    LSPUpdateType(final Integer value) {
        this.value = value;
    }

    public Integer getValue() {
        return value;
    }
}
