package com.cisco.ngfw.onbox.models.filepolicy;

import com.cisco.ngfw.onbox.models.JobHistoryEntity;

/**
 * Job history record type for the stored files' SHA list jobs.
 */
public class StoredFileSHAListJobHistory extends JobHistoryEntity {
}
