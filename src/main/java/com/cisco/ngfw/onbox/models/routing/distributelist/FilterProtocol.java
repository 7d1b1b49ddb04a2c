/*
 * Lists the route sources an outgoing filter can match on. Each constant carries the lowercase
 * keyword that getEnumValue returns, so OSPF yields "ospf" rather than the constant name.
 */
package com.cisco.ngfw.onbox.models.routing.distributelist;

import com.cisco.ngfw.onbox.models.cli.smartcli.EnumType;

public enum FilterProtocol implements EnumType {
    CONNECTED("connected"),
    STATIC("static"),
    RIP( "rip"),
    BGP("bgp"),
    OSPF("ospf"),
    EIGRP("eigrp");

    private String protocol;
    FilterProtocol(String protocol){
        this.protocol = protocol;
    }

    @Override
    public String getEnumValue() {
        return protocol;
    }
};
