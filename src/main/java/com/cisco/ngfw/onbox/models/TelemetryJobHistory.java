/*
 * A history type with no members of its own. TelemetrySchedule names it for its job runs.
 */
package com.cisco.ngfw.onbox.models;

public class TelemetryJobHistory extends JobHistoryEntity {
}
