/*
 * Builds the real SmartAgentManager for the server-mode, dev, cloudmgr and test profiles. It wires
 * in RegistrationJobManager and initializes the manager with the factory from
 * SmartAgentFactoryProvider before handing it to Spring, so the bean is published ready to use.
 */
package com.cisco.ngfw.onbox.backend.repositories.configurations;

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

@Configuration
@Profile({"server-mode", "dev", "cloudmgr", "test"})
@EnableTransactionManagement(mode = AdviceMode.PROXY)
public class SmartLicensingNonBootstrapConfiguration {

    private static final Logger LOGGER = LoggerFactory.getLogger("cloudServicesLogger");

    @Bean
    public SmartAgentManager getSmartAgentManager(SmartAgentFactoryProvider smartAgentFactoryProvider, RegistrationJobManager registrationJobManager) {
        LOGGER.info("Started initialization of DefaultSmartAgentManager.");
        final SmartAgentManager smartAgentManager = new DefaultSmartAgentManager(registrationJobManager);
        // Runs before return, so any bean that receives the manager gets it already initialized.
        smartAgentManager.init(smartAgentFactoryProvider.getSmartAgentFactory());
        LOGGER.info("Finished initialization of DefaultSmartAgentManager.");
        return smartAgentManager;
    }
}
