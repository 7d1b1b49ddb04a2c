package com.cisco.ngfw.onbox.models;

/**
 * Keeps track of the HA join job status.
 */
public class JoinHAStatus extends DeploymentStatus {
}
