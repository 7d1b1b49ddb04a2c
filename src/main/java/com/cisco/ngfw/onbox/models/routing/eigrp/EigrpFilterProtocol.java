/*
 * Lists the route sources an EIGRP outgoing filter can match. The keywords are the same as in
 * FilterProtocol, but there is no EIGRP constant, and getEnumValue returns the lowercase keyword.
 */
package com.cisco.ngfw.onbox.models.routing.eigrp;

import com.cisco.ngfw.onbox.models.cli.smartcli.EnumType;

public enum EigrpFilterProtocol implements EnumType {
    CONNECTED("connected"),
    STATIC("static"),
    RIP( "rip"),
    BGP("bgp"),
    OSPF("ospf");

    private String protocol;
     EigrpFilterProtocol(String protocol){
        this.protocol = protocol;
    }

    @Override
    public String getEnumValue() {
        return protocol;
    }
}
