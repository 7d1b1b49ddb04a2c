/*
 * Spring component for GeolocationUpdateSchedule executions. run delegates to
 * GeolocationJob.update, which posts the ngfw.geodb.update.start event for this type and returns
 * true only on a SUCCESS status.
 */
package com.cisco.ngfw.onbox.backend.jobs;

import com.cisco.ngfw.onbox.models.GeolocationUpdateSchedule;
import com.cisco.ngfw.onbox.models.JobHistoryGeolocation;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.springframework.stereotype.Component;

@Component
public class GeolocationCronJob extends GeolocationJob<GeolocationUpdateSchedule, JobHistoryGeolocation> {
  @Override
  public boolean run(GeolocationUpdateSchedule jobExecution, JobHistoryGeolocation jobHistory,
      JobExecutionContext context) throws JobExecutionException {
    return update(jobExecution, jobHistory, context);
  }
}
