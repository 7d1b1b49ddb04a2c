/*
 * Wires the Quartz scheduler into Spring. A QuartzSpringBeanJobFactory built on the application
 * context creates the job instances. The scheduler factory uses that job factory with a named,
 * auto-starting scheduler whose thread pool size comes from configuration.
 */
package com.cisco.ngfw.onbox.backend.jobs.configurations;

import com.cisco.ngfw.onbox.backend.jobs.QuartzSpringBeanJobFactory;

import java.util.Properties;

import org.quartz.spi.JobFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.quartz.SchedulerFactoryBean;

@Configuration
public class JobsConfiguration {
  /**
   * The initializer 1 is replaced by the injected property value.
   */
  @Value("${ngfw.jobs.threadCount}")
  int quartzThreadCount = 1;

  @Bean
  public JobFactory springBeanJobFactory(ApplicationContext applicationContext) {
    QuartzSpringBeanJobFactory jobFactory = new QuartzSpringBeanJobFactory();
    jobFactory.setApplicationContext(applicationContext);

    return jobFactory;
  }

  @Bean
  public SchedulerFactoryBean schedulerFactoryBean(JobFactory jobFactory) {

    SchedulerFactoryBean factory = new SchedulerFactoryBean();
    factory.setQuartzProperties(generateQuartzProperties());
    // Job definitions registered at startup replace stored ones with the same keys.
    factory.setOverwriteExistingJobs(true);
    factory.setSchedulerName("NgfwJobScheduler");
    factory.setAutoStartup(true);
    factory.setJobFactory(jobFactory);

    return factory;
  }

  /*
   * Quartz properties: only the worker thread pool is configured.
   */
  private Properties generateQuartzProperties() {

    Properties properties = new Properties();
    // The thread count caps how many jobs run at once.
    properties.setProperty(
        "org.quartz.threadPool.threadCount",
        String.valueOf(this.quartzThreadCount)
    );
    properties.setProperty(
        "org.quartz.threadPool.threadNamePrefix",
        "ngfw-job-scheduler-worker"
    );

    return properties;
  }
}
