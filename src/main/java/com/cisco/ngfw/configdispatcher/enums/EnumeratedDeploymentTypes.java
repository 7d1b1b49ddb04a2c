/*
 * Lists the kinds of deployment as fixed constants, covering role changes, swaps, rollbacks, app
 * sync, and normal or partial deployments.
 */
package com.cisco.ngfw.configdispatcher.enums;

public enum EnumeratedDeploymentTypes {
    BECOME_HA_PRIMARY,
    BECOME_HA_SECONDARY,
    BECOME_STAND_ALONE,
    BECOME_STAND_ALONE_FORCE,
    SWAP_ACTIVE,
    NORMAL_DEPLOYMENT,
    APP_SYNC_PROCESS,
    LINA_ONLY_DEPLOYMENT,
    SSP_ONLY_DEPLOY,
    SSP_PLUS_FTD_DEPLOY,
    SSP_FTD_HA_DEPLOY,
    MANUAL_ROLLBACK,
    ROLLBACK_DEPLOYMENT,
    FTD_BECOME_CLUSTER_PRIMARY,
    FTD_BECOME_CLUSTER_SECONDARY
}
