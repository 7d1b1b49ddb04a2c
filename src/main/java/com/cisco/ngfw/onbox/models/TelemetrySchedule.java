/*
 * A cron-scheduled job with a fixed name. getJobHistoryEntityClass makes each run be recorded as a
 * TelemetryJobHistory.
 */
package com.cisco.ngfw.onbox.models;

public class TelemetrySchedule extends JobExecutionCron<TelemetryJobHistory> {
	@Override
	public String getJobName() {
		return "Telemetry Job";
	}
	
	@Override
	public Class<TelemetryJobHistory> getJobHistoryEntityClass() {
		return TelemetryJobHistory.class;
	}
}
