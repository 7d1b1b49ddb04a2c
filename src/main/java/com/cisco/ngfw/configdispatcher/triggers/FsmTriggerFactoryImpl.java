/*
 * Builds a new FsmTrigger on each request, so repeated calls with the same name return distinct,
 * unequal instances.
 */
package com.cisco.ngfw.configdispatcher.triggers;

import com.cisco.ngfw.configdispatcher.enums.EnumeratedTrigger;
import com.cisco.ngfw.configdispatcher.interfaces.FsmTriggerFactoryInterface;

public class FsmTriggerFactoryImpl implements FsmTriggerFactoryInterface {

    public FsmTriggerFactoryImpl() {
    }

    @Override
    public FsmTrigger getFsmTrigger(EnumeratedTrigger triggerName) {
        return(new FsmTrigger(triggerName));
    }

}
