package com.cisco.ngfw.onbox.backend.factory;

import com.cisco.nesla.agent.SmartAgentFactory;

/**
 * Hands the smart agent manager the factory its agents are made by.
 */
public interface SmartAgentFactoryProvider {

    SmartAgentFactory getSmartAgentFactory();
}
