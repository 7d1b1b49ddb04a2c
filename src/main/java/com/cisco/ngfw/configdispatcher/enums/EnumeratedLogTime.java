package com.cisco.ngfw.configdispatcher.enums;

/**
 * This is used to define the enumerated type of operation for which
 * we need to maintain time stamps
 */
public enum EnumeratedLogTime {
	TOTAL_DEPLOYMENT_TIME,
	LINA_FILE_COPY_TIME,
	LINA_APPLY_TIME,
	LINA_ROLLBACK_TIME,
	SENSOR_APPLY_PREPARE_TIME,
	SENSOR_APPLY_ARCHIVE_TIME,
	SENSOR_APPLY_UNARCHIVE_TIME,
	SENSOR_APPLY_SIGNAL_TIME,
	SENSOR_APPLY_FINALIZE_TIME,
	SENSOR_APPLY_ROLLBACK_TIME,
	SSP_DEPLOY_UNARCHIVE_TIME,
	CLUSTER_FILE_COPY_TIME
}
