/*
 * Declares a factory that returns the FsmState for an EnumeratedStates value, so callers select
 * states by enum constant.
 */
package com.cisco.ngfw.configdispatcher.interfaces;

import com.cisco.ngfw.configdispatcher.enums.EnumeratedStates;
import com.cisco.ngfw.configdispatcher.states.FsmState;

public interface FsmStateFactoryInterface {

    FsmState getFsmState(EnumeratedStates enumeratedState);
}
