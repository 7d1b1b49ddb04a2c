/*
 * Routing-interface set that is always active. setPassive ignores its argument and stores false.
 */
package com.cisco.ngfw.onbox.models.routing.eigrp;

public class EigrpActiveInterfaces extends EigrpRoutingInterfaces {
    @Override
    public void setPassive(Boolean passive) {
        super.setPassive(false);
    }
}
