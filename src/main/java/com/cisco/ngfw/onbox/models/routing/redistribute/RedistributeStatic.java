package com.cisco.ngfw.onbox.models.routing.redistribute;

/**
 * The {@link RedistributeStatic} class, which extends {@link RedistributeProtocol} contains
 * the static route redistribution into OSPF.
 *
 */
public class RedistributeStatic extends RedistributeProtocol {

    /**
     * This value names the protocol being redistributed.
     */
    public static final String PROTOCOL = "static";

}
