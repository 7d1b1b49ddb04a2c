/*
 * Describes an immediate job shown as "Troubleshoot", whose runs are recorded as
 * `TroubleshootJobHistory`.
 */
package com.cisco.ngfw.onbox.models;

public class ScheduleTroubleshoot extends JobExecutionImmediate<TroubleshootJobHistory> {

    public String getJobName() {
        return "Troubleshoot";
    }

    public Class<TroubleshootJobHistory> getJobHistoryEntityClass() {
        return TroubleshootJobHistory.class;
    }
}
