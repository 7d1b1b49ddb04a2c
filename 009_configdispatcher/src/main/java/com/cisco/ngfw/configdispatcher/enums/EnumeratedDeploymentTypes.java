/*
 * Lists the kinds of deployment the dispatcher distinguishes, from HA role changes to SSP-only
 * pushes.
 */
package com.cisco.ngfw.configdispatcher.enums;

public enum EnumeratedDeploymentTypes {
	BECOME_HA_PRIMARY,
	BECOME_HA_SECONDARY,
	BECOME_STAND_ALONE,
	BECOME_STAND_ALONE_FORCE,
	SWAP_ACTIVE,
	NORMAL_DEPLOYMENT,
	APP_SYNC_PROCESS, LINA_ONLY_DEPLOYMENT,
	SSP_ONLY_DEPLOY,
	SSP_PLUS_FTD_DEPLOY,
	SSP_FTD_HA_DEPLOY
}
