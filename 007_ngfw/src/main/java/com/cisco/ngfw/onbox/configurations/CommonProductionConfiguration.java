package com.cisco.ngfw.onbox.configurations;

import com.cisco.ngfw.AppLauncher;
import com.cisco.ngfw.configdispatcher.ConfigDispatcher;
import com.cisco.ngfw.onbox.ProcessTaskHelper;
import com.cisco.ngfw.onbox.utils.ConfigDispatcherCommunicator;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;
import org.springframework.context.annotation.Profile;

/**
 * Default configuration common for production profile.
 */
@Configuration
@Profile("production")
public class CommonProductionConfiguration {

    /**
     * Persistent configuration storage.
     */
    @Bean(name = "configDispatcher", initMethod = "start", destroyMethod = "stop")
    public ConfigDispatcher getConifgDispatcher() {
        // The bean name "configDispatcher" is referenced by @DependsOn below; renaming it breaks
        // the startup ordering of the communicator.
        // Its log4j 1 loggers log where log4j.properties points them, as under AppLauncher.
        AppLauncher.updateLog4jConfiguration();
        return new ConfigDispatcher();
    }
    
 

    /**
     * Provides methods for REST communication with config_dispatcher.
     * 
     * @return new communicator instance
     */
    @Bean(initMethod = "setupConfigDispatcherCommunication", destroyMethod = "disconnectFromCd")
    @DependsOn("configDispatcher")
    public ConfigDispatcherCommunicator getConfigDispatcherCommunicator() {
        // Must start after the dispatcher, because setupConfigDispatcherCommunication runs at
        // init; on shutdown Spring stops it before the dispatcher.
        return new ConfigDispatcherCommunicator();
    }

    /**
     * Only the production profile gets the real helper; dev and cloudmgr supply the mock instead.
     */
    @Bean
    public ProcessTaskHelper getProcessTaskHelper() {
        return new ProcessTaskHelper();
    }
}
