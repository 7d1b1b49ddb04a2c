/*
 * Contract for obtaining the NgfwJob that serves a given pair of job-execution class and
 * job-history class.
 */
package com.cisco.ngfw.onbox.backend.jobs;

import com.cisco.ngfw.onbox.models.JobExecution;
import com.cisco.ngfw.onbox.models.JobHistoryEntity;

public interface JobMapperFactory {
  <T extends JobExecution<S>, S extends JobHistoryEntity, U extends NgfwJob> U getJob(
      Class<T> jobExecutionClass, Class<S> jobHistoryClass);
}
