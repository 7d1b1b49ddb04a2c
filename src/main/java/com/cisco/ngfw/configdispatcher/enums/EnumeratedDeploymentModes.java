/*
 * Roles a device can hold: standalone, HA active or standby, cluster master or slave.
 */
package com.cisco.ngfw.configdispatcher.enums;

public enum EnumeratedDeploymentModes {
	SINGLE_DEVICE_MODE,
	HA_ACTIVE,
	HA_STANDBY,
	CLUSTER_MASTER,
	CLUSTER_SLAVE
}
