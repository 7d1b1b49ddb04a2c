package com.cisco.ngfw.onbox.backend.jobs;

import org.springframework.scheduling.quartz.SpringBeanJobFactory;

/**
 * Job factory of the Quartz scheduler: once the application context is set, each job instance is
 * created through the context's bean factory, so the @Autowired and @Value fields of the jobs
 * (NgfwJob) are populated.
 */
public class QuartzSpringBeanJobFactory extends SpringBeanJobFactory {
}
