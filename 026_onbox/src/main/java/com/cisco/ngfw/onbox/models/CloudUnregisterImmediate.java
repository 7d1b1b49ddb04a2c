package com.cisco.ngfw.onbox.models;

/**
 * Immediate job whose only custom behaviour is its fixed display name.
 */
public class CloudUnregisterImmediate extends JobExecutionImmediate {

  @Override
  public String getJobName() {
    return "Cisco Smart Software License and Cloud Services Un-registration";
  }

}
