/*
 * Describes an immediate job that exports the configuration, recorded as `ExportConfigJobHistory`,
 * with a masked flag.
 */
package com.cisco.ngfw.onbox.models;

public class ScheduleExportConfig extends JobExecutionImmediate<ExportConfigJobHistory> {

	/**
	 * New jobs start masked; only `setMasked(false)` turns it off.
	 */
	private boolean masked = true;


    public String getJobName() {
        return "Export Config";
    }

    public Class<ExportConfigJobHistory> getJobHistoryEntityClass() {
        return ExportConfigJobHistory.class;
    }

	public boolean isMasked() {
		return masked;
	}

	public void setMasked(boolean masked) {
		this.masked = masked;
	}

}
