package com.cisco.ngfw.onbox.models.smartlicensing;

import com.cisco.ngfw.onbox.models.JobHistoryEntity;

/**
 * The persistable class for cloud unregister job history
 */
public class CloudUnregisterJobHistory extends JobHistoryEntity {

}
