package com.cisco.ngfw.onbox.models.cloudservices;

import com.cisco.ngfw.onbox.models.JobHistoryEntity;

/**
 * An instance of this class represents the status of {@link DefenseOrchestratorEnablingImmediate}.
 */
public class DefenseOrchestratorEnablingJobHistory extends JobHistoryEntity {

}
