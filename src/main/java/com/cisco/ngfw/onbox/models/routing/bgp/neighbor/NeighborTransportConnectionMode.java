/*
 * Maps the BGP transport connection modes to command tokens through getEnumValue: ACTIVE gives
 * "active" and PASSIVE gives "passive".
 */
package com.cisco.ngfw.onbox.models.routing.bgp.neighbor;

import com.cisco.ngfw.onbox.models.cli.smartcli.EnumType;

public enum NeighborTransportConnectionMode implements EnumType {
    ACTIVE("active"),
    PASSIVE("passive");

    private String commandToken;

    NeighborTransportConnectionMode(String commandToken){
        this.commandToken = commandToken;
    }

    @Override
    public String getEnumValue() {
        return commandToken;
    }
}
