package com.cisco.ngfw.onbox.configurations;

import com.cisco.ngfw.configdispatcher.ConfigDispatcher;
import com.cisco.ngfw.onbox.ProcessTaskHelper;
import com.cisco.ngfw.onbox.ProcessTaskHelperDev;
import com.cisco.ngfw.onbox.utils.ConfigDispatcherCommunicator;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;

/**
 * Default configuration common for dev profile.
 */
@Configuration
@Profile(value = { "dev" , "cloudmgr"})
@ComponentScan("com.cisco.ngfw.onbox")
public class CommonDevConfiguration {

    /**
     * Provides methods for REST communication with config_dispatcher.
     * 
     * @return new communicator instance
     */
    @Bean
    public ConfigDispatcherCommunicator getConfigDispatcherCommunicator() {
        // Unlike the production bean, no init or destroy method is set, so no connection to
        // config_dispatcher is set up or torn down in dev.
        return new ConfigDispatcherCommunicator();
    }

    /**
     * Persistent configuration storage.
     */
    @Bean
    public ConfigDispatcher getConfigDispatcher() {
        // Created without start and stop callbacks, so the dispatcher is never started in the dev
        // and cloudmgr profiles.
        return new ConfigDispatcher();
    }

    // Dev and cloudmgr get the dev helper: it runs commands (the certificate tools' openssl) but
    // answers those naming sudo, vdb, sru or FlyLoader with an empty result.
    @Bean
    public ProcessTaskHelper getProcessTaskHelper() {
        return new ProcessTaskHelperDev();
    }
}
