package com.cisco.ngfw.onbox.models.routing.redistribute;

/**
 * The {@link RedistributeRIP} class, which extends {@link RedistributeProtocol} contains
 * the rip route redistribution into OSPF.
 * See the Cisco IOS device configuration guide for more information.
 *
 */
public class RedistributeRIP extends RedistributeProtocol {

    /**
     * This value names the protocol being redistributed.
     */
    public static final String PROTOCOL = "rip";

}
