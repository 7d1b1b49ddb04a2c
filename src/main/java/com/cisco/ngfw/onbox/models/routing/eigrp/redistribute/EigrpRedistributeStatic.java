/*
 * Redistributes static routes and adds only a protocol name constant to the inherited metric and
 * route map.
 */
package com.cisco.ngfw.onbox.models.routing.eigrp.redistribute;

public class EigrpRedistributeStatic extends EigrpRedistributeProtocol {

    public static final String PROTOCOL = "static";

}
