/*
 * Routing-interface set that is always passive. setPassive ignores its argument and stores true,
 * which EIGRP.setRoutingInterfaces relies on for its null default.
 */
package com.cisco.ngfw.onbox.models.routing.eigrp;

public class EigrpPassiveInterfaces extends EigrpRoutingInterfaces {

    @Override
    public void setPassive(Boolean passive) {
        super.setPassive(true);
    }
}
