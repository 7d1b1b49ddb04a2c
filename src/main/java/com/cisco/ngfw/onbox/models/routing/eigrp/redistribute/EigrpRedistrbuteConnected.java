/*
 * Redistributes connected routes and adds only a protocol name constant to the inherited fields.
 */
package com.cisco.ngfw.onbox.models.routing.eigrp.redistribute;

public class EigrpRedistrbuteConnected extends EigrpRedistributeProtocol {
    public static final String PROTOCOL = "connected";

}
