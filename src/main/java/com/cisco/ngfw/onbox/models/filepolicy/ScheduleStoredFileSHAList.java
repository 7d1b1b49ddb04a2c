/*
 * Names the job and its history record type for the immediate job base class; the class that
 * getJobHistoryEntityClass returns matches the type parameter.
 */
package com.cisco.ngfw.onbox.models.filepolicy;

import com.cisco.ngfw.onbox.constants.JobsConstants;
import com.cisco.ngfw.onbox.models.JobExecutionImmediate;

/**
 * Immediate job that writes the SHA list of the stored files.
 */
public class ScheduleStoredFileSHAList extends JobExecutionImmediate<StoredFileSHAListJobHistory> {

    public String getJobName() {
        return JobsConstants.STORED_SHA_LIST;
    }

    public Class<StoredFileSHAListJobHistory> getJobHistoryEntityClass() {
        return StoredFileSHAListJobHistory.class;
    }
}
