package com.cisco.ngfw.configdispatcher.enums;

public enum EnumeratedStates {
	/**
	 * States are grouped by deployment mode; the declaration order sets ordinal() and the values()
	 * order.
	 */
	NOP,
	COLD,
	INIT,
	PREPARE,
	APPLY,
	SWITCH,
	APP_ROLLBACK,
	LINA_ROLLBACK,
	CLEAN,
	
	/* Following are the default states used in hybrid cluster */
	APP_CONFIG_APPLICATION_APPLY_STATE,
	LINA_CONFIG_FILE_COPY_STATE,
	LINA_CONFIG_APPLICATION_APPLY_STATE, 
	
	/* Following are the default states used in HA and KP-Standalone for both active and standby */
	ACTIVE_INIT_STATE,
	/**
	 * These states serve both HA and kernel-based standalone deployments, on both the active and
	 * the standby node.
	 */
	STANDBY_INIT_STATE,
	CLUSTER_PREPARE_STATE,
	
	/**
	 * Master State transitions
	 */
	CLUSTER_HOLD_LINA_STATE,
	CLUSTER_DEPLOYMENT_START_NOTIFICATION_AND_REPLICATION_STATE,
	CLUSTER_APP_CONFIG_APPLY,
	CLUSTER_APP_CONFIG_FINALIZE,
	CLUSTER_APP_CONFIG_ROLLBACK,
	CLUSTER_DEPLOYMENT_END_NOTIFICATION_STATE,
	CLUSTER_RELEASE_LINA_STATE,
	
	/**
	 * Slave State transitions
	 */
	CLUSTER_SLAVE_WAIT_FOR_LINA_CONFIG_APPLY,
	
	/**
	 * For Initialising the CD as master or slave
	 */
	CLUSTER_MASTER_INIT_STATE,
	/**
	 * These choose whether the dispatcher starts up on the master path or the slave path.
	 */
	CLUSTER_SLAVE_INIT_STATE,
	
	/**
	 * when a node is switched to MASTER, its cluster deployment state may be 
	 * pending / incomplete. So resolve this pending state first via rollback
	 * when node on primary slot fails to join the cluster within timeout.
	 */
	CLUSTER_SWITCH_MASTER_CASE_TODO_ROLLBACK_STATE,
	
	/**
	 * SSP related states
	 */
	SAVE_SSP_CONTENT_STATE,
	SSP_DEPLOY_STATE,
	SSP_ROLLBACK_STATE,
	CLUSTER_SSP_DEPLOY_STATE,
	
	/**
	 * Sends the response to a rollback request; SSP_ROLLBACK_STATE performs the rollback itself.
	 */
	SEND_SSP_ROLLBACK_RESP_STATE
}
