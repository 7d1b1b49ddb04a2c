/*
 * Loads the application-<profile> properties file (profile from application.profile, else dev),
 * then application.properties. It registers a placeholder configurer so ${} values resolve, and
 * builds a single-thread scheduler for cache tasks that Spring stops through shutdown.
 */
package com.cisco.ngfw.onbox.configurations;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;
import org.springframework.context.annotation.PropertySources;
import org.springframework.context.support.PropertySourcesPlaceholderConfigurer;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;

/**
 * Default configuration common for all profiles.
 */

@Configuration
@PropertySources({@PropertySource("classpath:/com/cisco/ngfw/onbox/application-${application.profile:dev}.properties"),
    @PropertySource("classpath:/com/cisco/ngfw/onbox/application.properties") })
public class CommonConfiguration {

    /**
     * Used to resolve ${} references in code.
     * 
     * @return placeholder configurer.
     */
    @Bean
    public static PropertySourcesPlaceholderConfigurer getPropertyConfig() {
        // Static so Spring can create this post-processor before the configuration class itself.
        return new PropertySourcesPlaceholderConfigurer();
    }
    
    
    /**
     * NGFW Cache scheduled task executor
     * ThreadPool with 1 thread
     * @return cache task scheduler
     */
    @Bean(name = "NGFWCacheScheduledExecutorSingleThread", destroyMethod = "shutdown")
    public ThreadPoolTaskScheduler ngfwCacheScheduledExecutorServiceSingleThread() {
        final int THREAD_POOL_SIZE = 1;
        final int TERMINATION_TIME = 5;
        final int MAX_POOL_SIZE = 1;
        final long KEEP_ALIVE = 5L;

        ThreadPoolTaskScheduler threadPoolsTaskScheduler = new ThreadPoolTaskScheduler();
        threadPoolsTaskScheduler.setThreadNamePrefix("cache-service-%d");
        threadPoolsTaskScheduler.setPoolSize(THREAD_POOL_SIZE);
        // Creates the underlying executor; getScheduledThreadPoolExecutor below fails if it runs
        // before this.
        threadPoolsTaskScheduler.initialize();

        // Read only at shutdown, so setting it after initialize still applies: queued tasks are
        // dropped and the scheduler waits up to 5 seconds.
        threadPoolsTaskScheduler.setWaitForTasksToCompleteOnShutdown(false);
        threadPoolsTaskScheduler.setAwaitTerminationSeconds(TERMINATION_TIME);

        // Tunes the JDK executor directly, keeping core and maximum at one thread.
        ScheduledThreadPoolExecutor executor = threadPoolsTaskScheduler.getScheduledThreadPoolExecutor();
        executor.setCorePoolSize(THREAD_POOL_SIZE);
        executor.setMaximumPoolSize(MAX_POOL_SIZE);
        executor.setKeepAliveTime(KEEP_ALIVE, TimeUnit.SECONDS);

        return threadPoolsTaskScheduler;
    }

}
