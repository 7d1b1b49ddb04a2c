/*
 * Declares one callback that receives a job history record when its state changes.
 */
package com.cisco.ngfw.onbox.backend.services;

import com.cisco.ngfw.onbox.models.JobExecution;
import com.cisco.ngfw.onbox.models.JobHistoryEntity;

public interface JobHistoryEntityListener {
    <T extends JobExecution<S>, S extends JobHistoryEntity> void onStateChange(S jobHistoryEntity);
}
