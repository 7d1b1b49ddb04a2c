/*
 * Spring component for GeolocationUpdateImmediate executions. run delegates to
 * GeolocationJob.update, which posts the ngfw.geodb.update.start event for this type and returns
 * true only on a SUCCESS status.
 */
package com.cisco.ngfw.onbox.backend.jobs;

import com.cisco.ngfw.onbox.models.GeolocationUpdateImmediate;
import com.cisco.ngfw.onbox.models.JobHistoryGeolocation;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.springframework.stereotype.Component;

@Component
public class GeolocationImmediateJob extends GeolocationJob<GeolocationUpdateImmediate, JobHistoryGeolocation> {
  @Override
  public boolean run(GeolocationUpdateImmediate jobExecution, JobHistoryGeolocation jobHistory,
      JobExecutionContext context) throws JobExecutionException {
    return update(jobExecution, jobHistory, context);
  }
}
