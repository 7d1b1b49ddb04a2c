package com.cisco.ngfw.onbox.models;

/**
 * Enum for SRU immediate job type. Immediate jobs are of 2 types.
 */
public enum SRUImmediateJobType {

	/**
	 * SRU_UPDATE is the default used by the immediate and manual job models.
	 */
	SRU_UPDATE, SRU_OOB_UPDATE
}
