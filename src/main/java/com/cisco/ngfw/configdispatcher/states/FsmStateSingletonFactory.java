/*
 * Caches one FsmState per EnumeratedStates value in a static concurrent map, creating each entry
 * on first request through FsmStateFactoryImpl, so later calls for that state return the same
 * shared object. Because FsmState is mutable, a setStateName call on a cached object is seen by
 * every holder.
 */
package com.cisco.ngfw.configdispatcher.states;

import com.cisco.ngfw.configdispatcher.enums.EnumeratedStates;
import com.cisco.ngfw.configdispatcher.interfaces.FsmStateFactoryInterface;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class FsmStateSingletonFactory {
    
    private static final ConcurrentMap<EnumeratedStates, FsmState> fsmStatesByEnumneratedStates = new ConcurrentHashMap<EnumeratedStates, FsmState>();
    
    private static FsmStateFactoryInterface fsmStateFactory = new FsmStateFactoryImpl();
    
    private FsmStateSingletonFactory() {
    }

    public static FsmState getFsmState(EnumeratedStates state) {
        FsmState fsmState = fsmStatesByEnumneratedStates.get(state);
        if(fsmState == null) {
            // When two threads race, putIfAbsent keeps the first stored object and the re-read
            // returns it, so the loser's new object is dropped; a null state makes the map throw
            // NullPointerException.
            fsmStatesByEnumneratedStates.putIfAbsent(state, fsmStateFactory.getFsmState(state));
            fsmState = fsmStatesByEnumneratedStates.get(state);
        }
        return fsmState;
    }

}
