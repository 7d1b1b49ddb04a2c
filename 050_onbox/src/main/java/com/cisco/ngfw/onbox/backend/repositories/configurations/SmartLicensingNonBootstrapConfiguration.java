/*
 * Defines the SmartAgentManager bean for the server-mode, dev and cloudmgr profiles and turns on
 * proxy-mode annotation transaction management. The manager object is built at once, and its init
 * call is handed to StartupTasks.
 */
package com.cisco.ngfw.onbox.backend.repositories.configurations;

import com.cisco.ngfw.onbox.StartupTasks;
import com.cisco.ngfw.onbox.backend.adapters.DefaultSmartAgentManager;
import com.cisco.ngfw.onbox.backend.adapters.SmartAgentManager;
import com.cisco.ngfw.onbox.backend.factory.SmartAgentFactoryProvider;
import com.cisco.ngfw.onbox.backend.repositories.schedulers.RegistrationJobManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.AdviceMode;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;
import org.springframework.transaction.annotation.EnableTransactionManagement;

/**
 * Holds the SmartAgentManager bean shared by the server-mode, dev and cloudmgr profiles.
 */
@Configuration
@EnableTransactionManagement(mode = AdviceMode.PROXY)
@Profile({ "server-mode","dev", "cloudmgr" })
public class SmartLicensingNonBootstrapConfiguration {
    // Logs to the named cloudServicesLogger category, which PerformanceTierUpdateJob also uses.
    private static final Logger LOGGER = LoggerFactory.getLogger("cloudServicesLogger");

    @Bean
    public SmartAgentManager getSmartAgentManager(SmartAgentFactoryProvider smartAgentFactoryProvider,
            RegistrationJobManager registrationJobManager) {
        LOGGER.info("Started initialization of DefaultSmartAgentManager.");
        SmartAgentManager manager =  new DefaultSmartAgentManager(registrationJobManager);
        // The factory is fetched inside the lambda, so getSmartAgentFactory runs when StartupTasks
        // executes the task, not when this bean is built. The manager returned below is the same
        // object that init is called on.
        StartupTasks.nowOrLater("Initializing Smart Agent Manager",
                () -> manager.init(smartAgentFactoryProvider.getSmartAgentFactory()));
        LOGGER.info("Finished initialization of DefaultSmartAgentManager.");
        return manager;
    }
}
