/*
 * Lists the IPv4 next-hop choices; each constant stores its command token once, and
 * getCommandToken and getEnumValue both return that same string.
 */
package com.cisco.ngfw.onbox.models.routemap;

import com.cisco.ngfw.onbox.models.cli.smartcli.EnumType;

public enum IPV4NextHopType implements EnumType{

    USE_PEER_ADDRESS("user-peer-address"),
    SPECIFIC_IP("specific-ip");

    private String commandToken;

    IPV4NextHopType(String commandToken) {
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
