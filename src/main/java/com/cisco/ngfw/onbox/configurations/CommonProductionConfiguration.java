package com.cisco.ngfw.onbox.configurations;

import com.cisco.ngfw.AppLauncher;
import com.cisco.ngfw.configdispatcher.ConfigDispatcher;
import com.cisco.ngfw.onbox.ProcessTaskHelper;
import com.cisco.ngfw.onbox.external.data.PrimarySqlConnectionSupplier;
import com.cisco.ngfw.onbox.external.data.SqlConnectionSupplier;
import com.cisco.ngfw.onbox.utils.ConfigDispatcherCommunicator;
import com.cisco.ngfw.utils.Util;
import com.cisco.smx.common.sql.DBCredentialsProvider;
import com.cisco.smx.common.sql.SQLConnectionProvider;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;
import org.springframework.context.annotation.Primary;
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

    /**
     * The box's database (sfsnort), whose user and group tables the directory downloads fill and
     * the traffic user services read, with the account of the box's dbaccess.conf.
     */
    @Bean
    @Primary
    public SqlConnectionSupplier getSqlConnectionSupplier() throws Exception {
        return new PrimarySqlConnectionSupplier(new SQLConnectionProvider("org.mariadb.jdbc.Driver", "jdbc:mariadb://localhost:3306/sfsnort",
                new DBCredentialsProvider(Util.relocate("/etc/sf/dbaccess.conf"), "root")));
    }
}
