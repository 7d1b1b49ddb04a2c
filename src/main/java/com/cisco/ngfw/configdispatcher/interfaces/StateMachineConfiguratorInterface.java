/*
 * Declares how a stateless4j state machine over FsmState and FsmTrigger is configured, created,
 * reset and recovered.
 */
package com.cisco.ngfw.configdispatcher.interfaces;

import com.cisco.ngfw.configdispatcher.states.FsmState;
import com.cisco.ngfw.configdispatcher.triggers.FsmTrigger;
import com.github.oxo42.stateless4j.StateMachine;
import com.github.oxo42.stateless4j.StateMachineConfig;

public interface StateMachineConfiguratorInterface {


    StateMachineConfig<FsmState, FsmTrigger> configureStateMachine();

    StateMachine<FsmState, FsmTrigger> initStateMachine();

    StateMachine<FsmState, FsmTrigger> resetStateMachine();

    /**
     * Unlike init and reset, which take no arguments, recovery takes the FsmState the returned
     * machine should be in.
     */
    StateMachine<FsmState, FsmTrigger> recoverStateMachine(FsmState fsmState);

}
