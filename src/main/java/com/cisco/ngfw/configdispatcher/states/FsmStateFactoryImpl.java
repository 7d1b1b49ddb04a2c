/*
 * Builds a new FsmState on every call with no caching; FsmStateSingletonFactory uses it to fill
 * its cache.
 */
package com.cisco.ngfw.configdispatcher.states;

import com.cisco.ngfw.configdispatcher.enums.EnumeratedStates;
import com.cisco.ngfw.configdispatcher.interfaces.FsmStateFactoryInterface;

public class FsmStateFactoryImpl implements FsmStateFactoryInterface{

    @Override
    public FsmState getFsmState(EnumeratedStates state) {
        return new FsmState(state);
    }
}
