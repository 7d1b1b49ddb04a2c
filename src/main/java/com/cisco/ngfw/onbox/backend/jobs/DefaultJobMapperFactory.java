/*
 * Finds the NgfwJob bean matching a job-execution class and its history class by handing the
 * Spring context, NgfwJob.class and both classes to NgfwReflections, then returns it as the
 * caller's chosen type.
 */
package com.cisco.ngfw.onbox.backend.jobs;

import com.cisco.ngfw.onbox.models.JobExecution;
import com.cisco.ngfw.onbox.models.JobHistoryEntity;
import com.cisco.ngfw.onbox.utils.NgfwReflections;

import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

@Component
public class DefaultJobMapperFactory implements JobMapperFactory {

  private final ApplicationContext applicationContext;

  public DefaultJobMapperFactory(ApplicationContext applicationContext) {
    this.applicationContext = applicationContext;
  }

  @Override
  public <T extends JobExecution<S>, S extends JobHistoryEntity, U extends NgfwJob> U getJob(
      Class<T> jobExecutionClass, Class<S> jobHistoryClass) {
    // U erases to NgfwJob, so a wrong subtype only fails where the caller uses the result.
    return (U) NgfwReflections.getBeanOfTypeForEntities(
        applicationContext,
        NgfwJob.class,
        new Class[] {jobExecutionClass, jobHistoryClass}
    );
  }
}
