/*
 * Spring component whose run delegates a GeoLocationUpdateManual execution to the inherited
 * GeolocationJob.update. That method waits for the GeoDB updater's completion event and returns
 * true only on a SUCCESS status.
 */
package com.cisco.ngfw.onbox.backend.jobs;

import com.cisco.ngfw.onbox.models.GeoLocationUpdateManual;
import com.cisco.ngfw.onbox.models.JobHistoryGeolocation;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.springframework.stereotype.Component;

@Component
public class GeoLocationManualJob extends GeolocationJob<GeoLocationUpdateManual, JobHistoryGeolocation> {
  @Override
  public boolean run(GeoLocationUpdateManual jobExecution, JobHistoryGeolocation jobHistory,
      JobExecutionContext context) throws JobExecutionException {
    return update(jobExecution, jobHistory, context);
  }
}
