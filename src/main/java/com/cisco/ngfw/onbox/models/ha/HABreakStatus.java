package com.cisco.ngfw.onbox.models.ha;

import com.cisco.ngfw.onbox.models.DeploymentStatus;

/**
 * Status of HA break operation
 */
public class HABreakStatus extends DeploymentStatus {
}
