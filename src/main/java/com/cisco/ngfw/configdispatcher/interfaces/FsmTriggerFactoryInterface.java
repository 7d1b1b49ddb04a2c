/*
 * Declares a factory that returns the FsmTrigger for an EnumeratedTrigger value, so callers select
 * triggers by enum constant.
 */
package com.cisco.ngfw.configdispatcher.interfaces;

import com.cisco.ngfw.configdispatcher.enums.EnumeratedTrigger;
import com.cisco.ngfw.configdispatcher.triggers.FsmTrigger;

public interface FsmTriggerFactoryInterface {

    FsmTrigger getFsmTrigger(EnumeratedTrigger trigger);
}
