/*
 * Callback that runs one action on an agent of type T, possibly throwing SmartAgentException.
 */
package com.cisco.ngfw.onbox.backend.services;

import com.cisco.nesla.agent.ISmartAgent;
import com.cisco.nesla.agent.SmartAgentException;

@FunctionalInterface
public interface SmartAgentOperation<T extends ISmartAgent> {

    void accept(T agent) throws SmartAgentException;
}
