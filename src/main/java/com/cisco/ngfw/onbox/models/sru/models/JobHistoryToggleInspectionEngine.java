package com.cisco.ngfw.onbox.models.sru.models;

import com.cisco.ngfw.onbox.annotations.ApiViewerIgnore;
import com.cisco.ngfw.onbox.models.JobHistoryEntity;

/**
 * JobHistoryEntity for ToggleInspectionEngine
 *
 */

@ApiViewerIgnore
public class JobHistoryToggleInspectionEngine extends JobHistoryEntity {
}
