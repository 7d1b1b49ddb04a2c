/*
 * Production counterpart of the dev configuration: binds the same types to their full
 * implementations. Serial-number and interface-info implementations are chosen by platform
 * profile: "default-platform" or "mio-platform" versus "ssp-platform". If no platform profile is
 * active, neither variant of each is registered. It enables scheduling and routes every @Scheduled
 * task onto a four-thread pool it owns. The HA messaging repositories come in two sets: under
 * "server-mode" each one has start and stop hooks run by Spring, and otherwise they are plain
 * instances with no lifecycle.
 */
package com.cisco.ngfw.onbox.backend.repositories.configurations;

import com.cisco.ngfw.onbox.backend.URLFiltering.URLFilteringManager;
import com.cisco.ngfw.onbox.backend.licensing.SmartAgentManager;
import com.cisco.ngfw.onbox.backend.licensing.SmartAgentManagerImpl;
import com.cisco.ngfw.onbox.backend.repositories.CommandAutoCompleteRepository;
import com.cisco.ngfw.onbox.backend.repositories.CommandRepository;
import com.cisco.ngfw.onbox.backend.repositories.DefaultSerialNumberRepository;
import com.cisco.ngfw.onbox.backend.repositories.EULARepository;
import com.cisco.ngfw.onbox.backend.repositories.EncryptionKeyRepository;
import com.cisco.ngfw.onbox.backend.repositories.FeatureInformationRepository;
import com.cisco.ngfw.onbox.backend.repositories.HAStatusRepository;
import com.cisco.ngfw.onbox.backend.repositories.InterfaceInfoRepository;
import com.cisco.ngfw.onbox.backend.repositories.InterfaceInfoRepositoryDefault;
import com.cisco.ngfw.onbox.backend.repositories.InterfaceInfoRepositorySSP;
import com.cisco.ngfw.onbox.backend.repositories.SSPSerialNumberRepository;
import com.cisco.ngfw.onbox.backend.repositories.SerialNumberRepository;
import com.cisco.ngfw.onbox.backend.repositories.SmartAgentStatusRepository;
import com.cisco.ngfw.onbox.backend.repositories.SmartAgentStatusRepositoryImpl;
import com.cisco.ngfw.onbox.backend.repositories.SnortRepository;
import com.cisco.ngfw.onbox.backend.repositories.SnortRepositoryImpl;
import com.cisco.ngfw.onbox.backend.repositories.dbeventhandlers.PhysicalInterfaceDbEventHandler;
import com.cisco.ngfw.onbox.backend.repositories.ha.HAMessagingClientRepository;
import com.cisco.ngfw.onbox.backend.repositories.ha.HAMessagingServerRepository;
import com.cisco.ngfw.onbox.backend.repositories.ha.HAPublisherRepository;
import com.cisco.ngfw.onbox.backend.repositories.ha.HASubscriberRepository;
import com.cisco.ngfw.onbox.backend.repositories.schedulers.cloudmanagement.CloudManagementManagerUtils;
import com.cisco.ngfw.onbox.backend.repositories.util.upgrade.UpgradeActionUtils;
import com.cisco.ngfw.onbox.backend.repositories.util.upgrade.UpgradeFileUtils;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;
import org.springframework.context.annotation.Profile;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.SchedulingConfigurer;
import org.springframework.scheduling.config.ScheduledTaskRegistrar;
import org.springframework.transaction.annotation.EnableTransactionManagement;

/**
 * Configuration class for Repository module
 * 
 */
@Configuration
@Profile("production")
@EnableTransactionManagement
@EnableScheduling
public class RepositoryProductionConfiguration implements SchedulingConfigurer {

	/**
	 * repository with  actual data for serial number
	 * 
	 * @return
	 */
	@Bean(name = "serialNumberRepository")
	@Profile({"default-platform", "mio-platform"})
	public SerialNumberRepository getDefaultSerialNumberRepository(){
	    // Named "serialNumberRepository" for default or mio platforms; the SSP method below reuses
	    // that name, so the active platform profile decides which class answers to it.
	    return new DefaultSerialNumberRepository();
	}
	
	@Bean(name = "serialNumberRepository")
	@Profile({"ssp-platform"})
    public SerialNumberRepository getSSPSerialNumberRepository(){
        return new SSPSerialNumberRepository();
    }
	
	@Bean
	public UpgradeFileUtils getUpgradeFileUtils() {
		return new UpgradeFileUtils();
	}
	
	@Bean
	public UpgradeActionUtils getUpgradeActionUtils() {
		return new UpgradeActionUtils();
	}
	
    @Bean
    public EncryptionKeyRepository getEncryptionKeyRepository() {
        return new EncryptionKeyRepository();
    }

    @Override
    public void configureTasks(ScheduledTaskRegistrar taskRegistrar) {
        final ExecutorService executorService = getExecutorForBackgroundTasks();
        taskRegistrar.setScheduler(executorService);
    }

    /**
     * Four core threads named ngfw-bg-task-0, ngfw-bg-task-1 and so on; at context close
     * shutdownNow interrupts running tasks and discards queued ones instead of waiting for them.
     */
    @Bean(destroyMethod = "shutdownNow")
    public ExecutorService getExecutorForBackgroundTasks() {
        return Executors.newScheduledThreadPool(4,
                new ThreadFactoryBuilder().setNameFormat("ngfw-bg-task-%d").build());
    }
	
	@Bean
	public PhysicalInterfaceDbEventHandler getPhysicalInterfaceDbEventHandler() {
		return new PhysicalInterfaceDbEventHandler();
	}
	@Bean
	public FeatureInformationRepository getFeatureInformationRepository() {
		return new FeatureInformationRepository();
	}
	
	/**
	 * Class-based proxy around a singleton: injection points hold the proxy, which forwards each
	 * call to the container's EULARepository.
	 */
	@Bean
	@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
	public EULARepository getEULARepository() {
		return new EULARepository();
	}
	
	/**
	 * Unnamed, so this bean is "getInterfaceInfoRepositoryDefault" and the SSP one
	 * "getInterfaceInfoRepositorySSP"; injection by type still finds one bean when exactly one
	 * platform profile is active.
	 */
	@Bean
	@Profile({ "default-platform", "mio-platform" })
	public InterfaceInfoRepository getInterfaceInfoRepositoryDefault() {
		return new InterfaceInfoRepositoryDefault();
	}
	
	@Bean
    @Profile({ "ssp-platform" })
    public InterfaceInfoRepository getInterfaceInfoRepositorySSP() {
        return new InterfaceInfoRepositorySSP();
    }
	
	@Bean
	public CommandRepository getCommandRepository() {
		return new CommandRepository();
	}
	
	@Bean
	public URLFilteringManager getURLFilteringManager() {
		return new URLFilteringManager();
	}

	/**
	 * Injected as a class-based proxy, like the EULA repository, forwarding calls to the singleton
	 * SmartAgentStatusRepositoryImpl.
	 */
	@Bean
	@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
	public SmartAgentStatusRepository getSmartAgentStatusRepository() {
		return new SmartAgentStatusRepositoryImpl();
	}

	// Named apart from the adapters' SmartAgentManager bean "getSmartAgentManager".
	@Bean(name = "licensingSmartAgentManager")
	public SmartAgentManager getSmartAgentManager() {
		return new SmartAgentManagerImpl();
	}

	@Bean
	public CloudManagementManagerUtils getCloudManagementManagerUtils() {
		return new CloudManagementManagerUtils();
	}

    @Bean
    public SnortRepository snortRepository() {
        return new SnortRepositoryImpl();
    }

    @Bean
    public CommandAutoCompleteRepository getCommandAutoCompleteRepository() {
        return new CommandAutoCompleteRepository();
    }
    
    /**
     * Shared by every production mode; Spring calls initialize() before the bean reaches its
     * dependents.
     */
    @Bean(name = "HAStatusRepository", initMethod = "initialize")
    public HAStatusRepository getHAStatusRepository() {
        return new HAStatusRepository();
    }

    /**
     * In server mode Spring calls startMessagingClient after creation and stopMessagingClient when
     * the context closes.
     */
    @Bean(initMethod = "startMessagingClient", destroyMethod = "stopMessagingClient")
    @Profile("server-mode")
    public HAMessagingClientRepository getHAMessagingClientRepository() {
        return new HAMessagingClientRepository();
    }

    /**
     * DependsOn makes Spring create the two named handler beans first, so startMessagingServer
     * runs only once they exist. It also destroys this bean before them, so stopMessagingServer
     * runs while they are still available.
     */
    @Bean(initMethod = "startMessagingServer", destroyMethod = "stopMessagingServer")
    @DependsOn({"FDMConfigResponseHandler", "FDMUserObjectResponseHandler"})
    @Profile("server-mode")
    public HAMessagingServerRepository getHAMessagingServerRepository() {
        return new HAMessagingServerRepository();
    }

    /**
     * Bean name here is "hAPublisherRepository", while the non-server variant below is
     * "getHAPublisherRepository"; client and server follow the opposite pattern, so any lookup by
     * name must know the active mode.
     */
    @Bean(initMethod = "startPublisher", destroyMethod = "stopPublisher")
    @Profile("server-mode")
    public HAPublisherRepository hAPublisherRepository() {
        return new HAPublisherRepository();
    }
    
    @Bean(initMethod = "startSubscriber", destroyMethod = "stopSubscriber")
    @Profile("server-mode")
    public HASubscriberRepository hASubscriberRepository() {
        return new HASubscriberRepository();
    }

    /**
     * Outside server mode the four HA messaging repositories are plain instances with no start or
     * stop methods, so no messaging client, server, publisher or subscriber is run.
     */
    @Bean
    @Profile("!server-mode")
    public HAMessagingClientRepository hAMessagingClientRepository() {
        return new HAMessagingClientRepository();
    }
    
    @Bean
    @Profile("!server-mode")
    public HAMessagingServerRepository hAMessagingServerRepository() {
        return new HAMessagingServerRepository();
    }

    @Bean
    @Profile("!server-mode")
    public HAPublisherRepository getHAPublisherRepository() {
        return new HAPublisherRepository();
    }
    
    @Bean
    @Profile("!server-mode")
    public HASubscriberRepository getHASubscriberRepository() {
        return new HASubscriberRepository();
    }
}
