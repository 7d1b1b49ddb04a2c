/*
 * Lists the local-as options, each bound to the command token that getEnumValue returns; for
 * example, REPLACE_AS gives "replace-as".
 */
package com.cisco.ngfw.onbox.models.routing.bgp.neighbor;

import com.cisco.ngfw.onbox.models.cli.smartcli.EnumType;

public enum NeighborLocalAsOption implements EnumType {
    NONE("none"),
    NO_PREPEND("no-prepend"),
    REPLACE_AS("replace-as"),
    DUAL_AS("dual-as");

    private String commandToken;

    NeighborLocalAsOption(String commandToken) {
        this.commandToken = commandToken;
    }

    @Override
    public String getEnumValue() {
        return commandToken;
    }
}
