/*
 * Maps the two maximum-prefix actions to command tokens returned by getEnumValue: WARNING_ONLY
 * gives "warning-only" and RESTART gives "restart".
 */
package com.cisco.ngfw.onbox.models.routing.bgp.neighbor;

import com.cisco.ngfw.onbox.models.cli.smartcli.EnumType;

public enum NeighborMaximumPrefixOption implements EnumType {
    WARNING_ONLY("warning-only"),
    RESTART("restart");

    private String commandToken;

    NeighborMaximumPrefixOption(String commandToken){
        this.commandToken = commandToken;
    }

    @Override
    public String getEnumValue() {
        return commandToken;
    }
}
