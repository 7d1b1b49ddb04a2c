package com.cisco.ngfw.onbox.models;

import com.cisco.ngfw.onbox.models.smartlicensing.CloudUnregisterJobHistory;

/**
 * Immediate job with a fixed display name; its runs are recorded as CloudUnregisterJobHistory.
 */
public class CloudUnregisterImmediate extends JobExecutionImmediate<CloudUnregisterJobHistory> {

  @Override
  public String getJobName() {
    return "Cisco Smart Software License and Cloud Services Un-registration";
  }

  @Override
  public Class<CloudUnregisterJobHistory> getJobHistoryEntityClass() {
    return CloudUnregisterJobHistory.class;
  }
}
