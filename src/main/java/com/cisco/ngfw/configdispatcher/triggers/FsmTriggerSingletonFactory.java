/*
 * Caches one FsmTrigger per EnumeratedTrigger in a static concurrent map, creating it through
 * FsmTriggerFactoryImpl on first request, so every caller asking for the same name gets the same
 * instance.
 */
package com.cisco.ngfw.configdispatcher.triggers;

import com.cisco.ngfw.configdispatcher.enums.EnumeratedTrigger;
import com.cisco.ngfw.configdispatcher.interfaces.FsmTriggerFactoryInterface;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class FsmTriggerSingletonFactory {

    private static final ConcurrentMap<EnumeratedTrigger, FsmTrigger> triggersByEnumeratedType = new ConcurrentHashMap<EnumeratedTrigger, FsmTrigger>();
    private static FsmTriggerFactoryInterface fsmTriggerFactory = new FsmTriggerFactoryImpl();

    public static FsmTrigger getTrigger(EnumeratedTrigger triggerName) {
        FsmTrigger fsmTrigger= triggersByEnumeratedType.get(triggerName);
        if (fsmTrigger == null) {
            // If two threads miss at once, both build a trigger, but putIfAbsent keeps only the
            // first; the re-read then returns that stored instance to both.
            triggersByEnumeratedType.putIfAbsent(triggerName, fsmTriggerFactory.getFsmTrigger(triggerName));
            fsmTrigger= triggersByEnumeratedType.get(triggerName);
        }
        return fsmTrigger;
    }

    private FsmTriggerSingletonFactory() {
    }
}
