/*
 * Spring configuration, active only under the "production" profile, that registers the real
 * repository, licensing, telemetry and HA beans, turns on transactions and scheduled tasks, and
 * component-scans the application package. Scheduled tasks run on a four-thread pool bean, which
 * configureTasks hands to Spring's task registrar in place of the default single scheduler thread.
 * Some beans are alternatives chosen by profile. serialNumberRepository and
 * InterfaceInfoRepository each have a "default-platform" and an "ssp-platform" implementation.
 * Each HA messaging, publisher and subscriber repository has a "server-mode" version with start
 * and stop lifecycle hooks, and a "!server-mode" version without them.
 */
package com.cisco.ngfw.onbox.backend.repositories.configurations;

import com.cisco.ngfw.onbox.backend.URLFiltering.URLFilteringManager;
import com.cisco.ngfw.onbox.backend.licensing.SmartAgentManager;
import com.cisco.ngfw.onbox.backend.licensing.SmartAgentManagerImpl;
import com.cisco.ngfw.onbox.backend.repositories.CommandAutoCompleteRepository;
import com.cisco.ngfw.onbox.backend.repositories.CommandRepository;
import com.cisco.ngfw.onbox.backend.repositories.DefaultSerialNumberRepository;
import com.cisco.ngfw.onbox.backend.repositories.DiskUsageRepository;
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
import com.cisco.ngfw.onbox.backend.repositories.SystemInformationRepository;
import com.cisco.ngfw.onbox.backend.repositories.TrendingReportRepository;
import com.cisco.ngfw.onbox.backend.repositories.dbeventhandlers.PhysicalInterfaceDbEventHandler;
import com.cisco.ngfw.onbox.backend.repositories.ha.HAMessagingClientRepository;
import com.cisco.ngfw.onbox.backend.repositories.ha.HAMessagingServerRepository;
import com.cisco.ngfw.onbox.backend.repositories.ha.HAPublisherRepository;
import com.cisco.ngfw.onbox.backend.repositories.ha.HASubscriberRepository;
import com.cisco.ngfw.onbox.backend.repositories.schedulers.cloudmanagement.CloudManagementManagerUtils;
import com.cisco.ngfw.onbox.backend.repositories.util.SSLCipherUtils;
import com.cisco.ngfw.onbox.backend.repositories.util.upgrade.UpgradeFileUtils;
import com.cisco.ngfw.onbox.backend.util.telemetry.populator.SystemHealthPopulator;
import com.cisco.ngfw.onbox.backend.util.telemetry.utils.TelemetryUtils;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.SchedulingConfigurer;
import org.springframework.scheduling.config.ScheduledTaskRegistrar;
import org.springframework.transaction.annotation.EnableTransactionManagement;

@Configuration
@ComponentScan("com.cisco.ngfw.onbox")
@Profile("production")
@EnableTransactionManagement
@EnableScheduling
public class RepositoryProductionConfiguration implements SchedulingConfigurer {

	/**
	 * <p>
	 * getSmartAgentStatusRepository.
	 * </p>
	 *
	 * @return a {@link com.cisco.ngfw.onbox.backend.repositories.SmartAgentStatusRepository}
	 *         object.
	 */
	@Bean
	@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
	public SmartAgentStatusRepository getSmartAgentStatusRepository() {
		// TARGET_CLASS proxy mode with the default singleton scope means injection points receive
		// a class-based proxy that forwards each call to the single instance, rather than the
		// instance itself.
		return new SmartAgentStatusRepositoryImpl();
	}

    /**
     * <p>
     * getSystemInformationRepository.
     * </p>
     *
     * @return a {@link com.cisco.ngfw.onbox.backend.repositories.SystemInformationRepository}
     *         object.
     */
	@Bean
	public SystemInformationRepository getSystemInformationRepository() {
		return new SystemInformationRepository();
	}

	/**
	 * <p>
	 * getDefaultSerialNumberRepository.
	 * </p>
	 *
	 * @return a {@link com.cisco.ngfw.onbox.backend.repositories.SerialNumberRepository}
	 *         object.
	 */
	@Bean(name = "serialNumberRepository")
	@Profile("default-platform")
	public SerialNumberRepository getDefaultSerialNumberRepository() {
		// Shares the bean name serialNumberRepository with the SSP variant below. When only one of
		// the two platform profiles is active, exactly one of them is registered under that name.
		return new DefaultSerialNumberRepository();
	}

	/**
	 * <p>
	 * getSSPSerialNumberRepository.
	 * </p>
	 *
	 * @return a {@link com.cisco.ngfw.onbox.backend.repositories.SerialNumberRepository}
	 *         object.
	 */
	@Bean(name = "serialNumberRepository")
	@Profile("ssp-platform")
	public SerialNumberRepository getSSPSerialNumberRepository() {
		// Counterpart of the default-platform bean under the same name. If neither platform
		// profile is active, this class registers no serialNumberRepository bean at all.
		return new SSPSerialNumberRepository();
	}

	/**
	 * <p>
	 * getUpgradeFileUtils.
	 * </p>
	 *
	 * @return a {@link com.cisco.ngfw.onbox.backend.repositories.util.upgrade.UpgradeFileUtils}
	 *         object.
	 */
	@Bean
	public UpgradeFileUtils getUpgradeFileUtils() {
		return new UpgradeFileUtils();
	}

	/**
	 * <p>
	 * getEncryptionKeyRepository.
	 * </p>
	 *
	 * @return a {@link com.cisco.ngfw.onbox.backend.repositories.EncryptionKeyRepository}
	 *         object.
	 */
	@Bean
	public EncryptionKeyRepository getEncryptionKeyRepository() {
		return new EncryptionKeyRepository();
	}

	/**
	 * <p>
	 * getSmartAgentManager.
	 * </p>
	 *
	 * @return a {@link com.cisco.ngfw.onbox.backend.licensing.SmartAgentManager} object.
	 */
	@Bean
	public SmartAgentManager getSmartAgentManager() {
		return new SmartAgentManagerImpl();
	}

    /** {@inheritDoc} */
    @Override
    public void configureTasks(ScheduledTaskRegistrar taskRegistrar) {
        // need to override the default scheduling thread pool
        // the default will get background tasks run on a single thread blocking the execution
        taskRegistrar.setScheduler(getExecutorForBackgroundTasks());
    }
	
	@Bean(destroyMethod = "shutdownNow")
    public Executor getExecutorForBackgroundTasks() {
        // Four core threads let up to four scheduled tasks run at once, so one slow task does not
        // hold back the rest. ThreadFactoryBuilder counts from zero, so the threads are named
        // ngfw-bg-task-0, ngfw-bg-task-1 and so on.
        return Executors.newScheduledThreadPool(4, new ThreadFactoryBuilder().setNameFormat("ngfw-bg-task-%d").build());
    }
	
	@Bean
	public PhysicalInterfaceDbEventHandler getPhysicalInterfaceDbEventHandler() {
		return new PhysicalInterfaceDbEventHandler();
	}

	/**
	 * Get the Bandwidth info for Trending Reports
	 * 
	 * @return
	 */
	@Bean
	public TrendingReportRepository getTrendingReportRepository() {
		return new TrendingReportRepository();
	}

	/**
	 * This Repository has the disk partitiones and its usages
	 * 
	 * @return
	 */
	@Bean
	public DiskUsageRepository getDiskUsageRepository() {
		return new DiskUsageRepository();
	}

	/**
	 * This Repositroy has all the information regarding the features
	 * of the current device
	 * 
	 * @return
	 */
	@Bean
	public FeatureInformationRepository getFeatureInformationRepository() {
		return new FeatureInformationRepository();
	}

	@Bean
	@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
	public EULARepository getEULARepository() {
		// Same class-based proxy arrangement as the smart agent status bean: consumers hold a
		// proxy that delegates to the one EULARepository instance.
		return new EULARepository();
	}
	/**
	 * Used in default platform to maintain whater interfaces are 
	 * available in the data plane
	 * 
	 * @return
	 */
	@Profile("default-platform")
	@Bean
	public InterfaceInfoRepository getInterfaceInfoRepositoryDefault() {
		// Bean names differ between the two InterfaceInfoRepository variants, so injection by type
		// resolves cleanly only while exactly one platform profile is active. With both profiles
		// active there would be two candidates.
		return new InterfaceInfoRepositoryDefault();
	}
	/**
	 * Used in ssp platform to maintain whether interfaces are
	 * available or not in data plane
	 * @return
	 */
	@Profile("ssp-platform")
	@Bean
	public InterfaceInfoRepository getInterfaceInfoRepositorySSP() {
		// SSP-platform alternative to the default implementation above. Only the active platform
		// profile decides which one callers receive.
		return new InterfaceInfoRepositorySSP();
	}
	
	/**
	 * Offline telemetry utils for pulling data 
	 * that need for telemetry 
	 * @return
	 */
	@Bean
    public TelemetryUtils getTelemetryUtils(){
        return new TelemetryUtils();
    }

	@Bean
	public CommandRepository getCommandRepository() {
		return new CommandRepository();
	}

	@Bean
	public URLFilteringManager getURLFilteringManager() {
		return new URLFilteringManager();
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
	public CommandAutoCompleteRepository getCommandAutoCompleteRepository(){
		return new CommandAutoCompleteRepository();
	}
	
	/**
	 * The explicit name systemHealthPopulator matches the mock registered in the test
	 * configuration, so lookups by name work under either profile.
	 */
	@Bean(name = "systemHealthPopulator")
    public SystemHealthPopulator getSystemHealthPopulator() {
        return new SystemHealthPopulator();
    }

	@Bean(name = "HAStatusRepository", initMethod = "initialize")
	public HAStatusRepository getHAStatusRepository() {
		// Registered under the explicit name HAStatusRepository. Spring calls initialize after
		// construction and dependency injection.
		return new HAStatusRepository();
	}

	@Profile("server-mode")
	@Bean(initMethod = "startMessagingClient", destroyMethod = "stopMessagingClient")
	public HAMessagingClientRepository getHAMessagingClientRepository() {
		// Under server-mode, the container calls startMessagingClient once the bean is created and
		// stopMessagingClient at context shutdown, so the client runs for the lifetime of the
		// context.
		return new HAMessagingClientRepository();
	}

	@Profile("server-mode")
	@Bean(initMethod = "startMessagingServer", destroyMethod = "stopMessagingServer")
	public HAMessagingServerRepository getHAMessagingServerRepository() {

		// Same lifecycle pattern as the client: startMessagingServer runs after creation and
		// stopMessagingServer runs at shutdown.
		return new HAMessagingServerRepository();
	}


	@Profile("server-mode")
	@Bean(initMethod = "startPublisher", destroyMethod = "stopPublisher")
	public HAPublisherRepository hAPublisherRepository() {
		// startPublisher and stopPublisher tie the publisher to the context's startup and
		// shutdown.
		return new HAPublisherRepository();
	}

	@Profile("server-mode")
	@Bean(initMethod = "startSubscriber", destroyMethod = "stopSubscriber")
	public HASubscriberRepository hASubscriberRepository() {
		// startSubscriber and stopSubscriber tie the subscriber to the context's startup and
		// shutdown.
		return new HASubscriberRepository();
	}

	@Bean(name = "SSLCipherUtils", initMethod = "initialize")
	public SSLCipherUtils getSSLCipherUtils() {
		// Registered under the name SSLCipherUtils. initialize runs after construction, before the
		// bean is handed to dependants.
		return new SSLCipherUtils();
	}

	@Profile("!server-mode")
	@Bean
	public HAMessagingClientRepository hAMessagingClientRepository() {
		// Outside server-mode, the same type is registered under a different bean name with no
		// init or destroy method, so the container never starts or stops the client. Injection by
		// type still finds exactly one HAMessagingClientRepository, because "server-mode" and
		// "!server-mode" never hold at the same time.
		return new HAMessagingClientRepository();
	}

	@Profile("!server-mode")
	@Bean
	public HAMessagingServerRepository hAMessagingServerRepository() {
		// Non-server counterpart of the messaging server bean. The server is created but never
		// started by the container.
		return new HAMessagingServerRepository();
	}

	@Profile("!server-mode")
	@Bean
	public HAPublisherRepository getHAPublisherRepository() {
		// Plain publisher instance for non-server mode, with no lifecycle calls.
		return new HAPublisherRepository();
	}

	@Profile("!server-mode")
	@Bean
	public HASubscriberRepository getHASubscriberRepository() {
		// Plain subscriber instance for non-server mode, with no lifecycle calls.
		return new HASubscriberRepository();
	}
	
}
