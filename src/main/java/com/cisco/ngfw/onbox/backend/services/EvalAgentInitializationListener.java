/*
 * Initializes the smart agent when evaluation mode starts. The constructor registers this bean
 * with DefaultEvalLicenseManager at priority 100, so creating the bean is what enrolls it. On
 * start it runs SmartAgentManagerAssistant.initialize with SmartAgentFactory::getSmartAgent as the
 * agent source. An NGFWApplicationException is logged and swallowed, so the evaluation start goes
 * on for the remaining listeners.
 */
package com.cisco.ngfw.onbox.backend.services;

import com.cisco.nesla.agent.SmartAgentFactory;
import com.cisco.ngfw.onbox.backend.adapters.SmartAgentManager;
import com.cisco.ngfw.onbox.backend.util.SmartAgentManagerAssistant;
import com.cisco.ngfw.onbox.exceptions.NGFWApplicationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class EvalAgentInitializationListener implements EvalLicenseManagerLifecycleListener {

    private static final Logger LOGGER = LoggerFactory.getLogger("cloudServicesLogger");
    private final SmartAgentManager smartAgentManager;


    @Autowired
    public EvalAgentInitializationListener(SmartAgentManager smartAgentManager, DefaultEvalLicenseManager manager) {
        manager.addListener(100, this);
        this.smartAgentManager = smartAgentManager;
    }

    @Override
    public void onStartEvalMode(ServiceParam serviceParam) {
        try {
            SmartAgentManagerAssistant.initialize(smartAgentManager, SmartAgentFactory::getSmartAgent);
            LOGGER.info("SmartAgent initialization completed successfully at the start of the evaluation mode");
        } catch (NGFWApplicationException e) {
            LOGGER.error("SmartAgent initialization at the start of the evaluation mode failed", e);
        }
    }
}
