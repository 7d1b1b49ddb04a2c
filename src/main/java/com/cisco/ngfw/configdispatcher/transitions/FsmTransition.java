/*
 * Wraps a source state, destination state and FsmTrigger as a stateless4j Transition, fixing its
 * type parameters to this dispatcher's state and trigger types.
 */
package com.cisco.ngfw.configdispatcher.transitions;

import com.cisco.ngfw.configdispatcher.states.FsmState;
import com.cisco.ngfw.configdispatcher.triggers.FsmTrigger;
import com.github.oxo42.stateless4j.transitions.Transition;

public class FsmTransition extends Transition<FsmState, FsmTrigger> {

    public FsmTransition(FsmState source, FsmState destination, FsmTrigger trigger) {
        super(source, destination, trigger);
    }
}
