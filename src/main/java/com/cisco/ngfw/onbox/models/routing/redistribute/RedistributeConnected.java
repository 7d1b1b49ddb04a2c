package com.cisco.ngfw.onbox.models.routing.redistribute;

/**
 * The {@link RedistributeConnected} class, which extends {@link RedistributeProtocol}, contains route
 * redistribution into OSPF representing the connected routing protocol type, which is used to redistribute
 * routes between different routing processes.
 * See the Cisco IOS device configuration guide for more information.
 *
 */
public class RedistributeConnected extends RedistributeProtocol {

    /**
     * This value names the protocol being redistributed.
     */
    public static final String PROTOCOL = "connected";

}
