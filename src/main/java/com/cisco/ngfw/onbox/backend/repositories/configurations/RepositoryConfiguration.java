/*
 * Spring configuration that is loaded in every profile. It turns on proxy-based transaction
 * management and class-based AOP proxies, and declares one single-thread scheduler plus beans
 * gated by the "server-mode" profile. The name "cloudNotificationListener" is declared twice under
 * opposite profile conditions, so only one method registers it: a CloudNotificationListener in
 * server mode, a CloudNotificationListenerMock otherwise.
 */
package com.cisco.ngfw.onbox.backend.repositories.configurations;

import com.cisco.ngfw.onbox.backend.audit.daemon.AuditLogPruneDaemon;
import com.cisco.ngfw.onbox.backend.licensing.handlers.CloudNotificationListener;
import com.cisco.ngfw.onbox.backend.licensing.handlers.CloudNotificationListenerMock;
import com.cisco.ngfw.onbox.backend.repositories.util.JobExecutionBeanManager;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.springframework.context.annotation.AdviceMode;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.EnableAspectJAutoProxy;
import org.springframework.context.annotation.Profile;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.transaction.annotation.EnableTransactionManagement;

/**
 * Configuration class for Repository module
 * This class is common for both Production and Development
 * 
 */
@Configuration
@EnableTransactionManagement(mode = AdviceMode.PROXY)
@EnableAspectJAutoProxy(proxyTargetClass = true)
public class RepositoryConfiguration {

	/**
	 * Registered only when "server-mode", "dev" or "test" is active; Spring calls shutdown on it
	 * when the context closes.
	 */
	@Bean(name = "NGFWTaskScheduledExecutorSingleThread",destroyMethod = "shutdown")
	@Profile({ "server-mode", "dev", "test" })
	public ThreadPoolTaskScheduler ngfwScheduledExecutorServiceSingleThread() {
		
		final int MAX_POOL_SIZE = 1;
		final long KEEP_ALIVE = 5;
		
		ThreadPoolTaskScheduler threadPoolsTaskScheduler = new ThreadPoolTaskScheduler();
		threadPoolsTaskScheduler.setThreadNamePrefix("NGFW_Sched-1");
		threadPoolsTaskScheduler.setPoolSize(MAX_POOL_SIZE);
		// initialize() builds the underlying ScheduledThreadPoolExecutor, so it must run before
		// getScheduledThreadPoolExecutor() below, which fails until then. The two shutdown
		// settings that follow are read only at shutdown, so setting them afterwards still takes
		// effect.
		threadPoolsTaskScheduler.initialize();
		// With waiting off, shutdown interrupts running tasks, drops queued ones, then blocks up
		// to 5 seconds for the thread to end.
		threadPoolsTaskScheduler.setWaitForTasksToCompleteOnShutdown(false);
		threadPoolsTaskScheduler.setAwaitTerminationSeconds(5);

		ScheduledThreadPoolExecutor executor = threadPoolsTaskScheduler.getScheduledThreadPoolExecutor();
		// Core and maximum are both 1, so scheduled tasks run one at a time and a long task delays
		// every task due after it.
		executor.setCorePoolSize(MAX_POOL_SIZE);
		executor.setMaximumPoolSize(MAX_POOL_SIZE);
		executor.setKeepAliveTime(KEEP_ALIVE, TimeUnit.SECONDS);
		
		return threadPoolsTaskScheduler;
	}
	
	@Bean(name = "auditLogPruneDaemon")
	@Profile("server-mode")
	public AuditLogPruneDaemon getAuditLogPruneDaemon() {
		return new AuditLogPruneDaemon();
	}

	@Bean(name = "jobExecutionBeanManager")
	@Profile("server-mode")
	public JobExecutionBeanManager getJobExecutionBeanManager() {
		return new JobExecutionBeanManager();
	}

	@Bean(name = "cloudNotificationListener")
	@Profile("server-mode")
	public CloudNotificationListener getCloudNotificationListener() {
		return new CloudNotificationListener();
	}

	/**
	 * Same bean name as the method above with the negated profile, so the two never both register.
	 */
	@Bean(name = "cloudNotificationListener")
	@Profile("!server-mode")
	public CloudNotificationListener getCloudNotificationListenerMock() {
		return new CloudNotificationListenerMock();
	}
}
