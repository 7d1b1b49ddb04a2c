/*
 * Subtype of DeploymentStatus that adds no fields or methods.
 */
package com.cisco.ngfw.onbox.models.ha;

import com.cisco.ngfw.onbox.models.DeploymentStatus;

public class HAJoinStatus extends DeploymentStatus {

}
