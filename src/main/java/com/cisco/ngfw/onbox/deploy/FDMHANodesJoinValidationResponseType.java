/*
 * Lists the outcomes of validating whether two HA nodes may join. Each constant pairs a
 * user-facing message, returned by getDetails, with a pass flag, returned by isSuccess, through
 * the ValidationResponseType contract. Only SUCCESS carries TRUE; every other constant reports a
 * failed join.
 */
package com.cisco.ngfw.onbox.deploy;

import com.cisco.ngfw.configdispatcher.enums.ValidationResponseType;

/**
 * Validation results when HA nodes join.
 */
public enum FDMHANodesJoinValidationResponseType implements ValidationResponseType {

    /**
     * SUCCESS is the only constant whose flag is true, so checking isSuccess is the same as
     * comparing with SUCCESS.
     */
    SUCCESS ("All validations passed", Boolean.TRUE),
    LICENSE_MODE_MISMATCH ("License registration mode mismatch between Primary and Secondary Node", Boolean.FALSE),
    PLR_LICENSE_MODE_MISMATCH ("Universal PLR License registration status mismatch between Primary and Secondary Node", Boolean.FALSE),
    LICENSE_EXPORT_COMPLIANCE_MISMATCH ("License export compliance mismatch between Primary and Secondary Node", Boolean.FALSE),
    FAC_REGISTRATION_MISMATCH ("Firepower Analytics Center host mismatch between Primary and Secondary Node", Boolean.FALSE),
    SOFTWARE_VERSION_MISMATCH ("Software version mismatch between Primary and Secondary Node", Boolean.FALSE),
    PHYSICAL_INTERFACES_COUNT_MISMATCH ("Physical interfaces count mismatch between Primary and Secondary Node", Boolean.FALSE),
    PHYSICAL_INTERFACES_MISMATCH ("Physical interfaces mismatch between Primary and Secondary Node", Boolean.FALSE),
    FAILOVER_LINK_INTERFACE_MISMATCH ("Failover link interface mismatch between Primary and Secondary Node", Boolean.FALSE),
    FAILOVER_STATE_INTERFACE_MISMATCH ("Stateful failover link mismatch between Primary and Secondary Node", Boolean.FALSE),
    FAILOVER_LINK_EC_MEM_INTF_MISMATCH ("Failover link EtherChannel's member interfaces mismatch between Primary and Secondary Node", Boolean.FALSE),
    FAILOVER_STATE_EC_MEM_INTF_MISMATCH ("Stateful Failover link EtherChannel's member interfaces mismatch between Primary and Secondary Node", Boolean.FALSE),
    MODEL_NUMBER_MISMATCH ("Device Model Number mismatch between Primary and Secondary Node", Boolean.FALSE),
    UNKNOWN_ERROR ("Unknown error occurred. Please try again.", Boolean.FALSE),
    /**
     * The two checksum mismatch constants cover different artefacts: this one the rule package,
     * the later one the deployment package. Both messages tell the user to retry.
     */
    MD5_CHECKSUM_MISMATCH_FOR_SRU_WORKING_TGZ ("Rule package is corrupted. Please update the rule package and try again.", Boolean.FALSE),
    /**
     * The three DISABLED_ON_STANDBY constants check in one direction only: a feature enabled on
     * Active but not on Standby.
     */
    CISCO_SUCCESS_NETWORK_DISABLED_ON_STANDBY("Cisco Success Network is enabled on Active but not Standby", Boolean.FALSE),
    CISCO_DEFENSE_ORCHESTRATOR_DISABLED_ON_STANDBY("Cisco Defense Orchestrator is enabled on Active but not on Standby", Boolean.FALSE),
    CISCO_THREAT_RESPONSE_DISABLED_ON_STANDBY("Cisco Threat Response is enabled on Active but not on Standby", Boolean.FALSE),
    MD5_CHECKSUM_MISMATCH_FOR_HA_SYNC_DAT("Deployment package is corrupted. Please try again.", Boolean.FALSE),
    APPLICATION_CONTEXT_UNAVAILABLE("FDM initialization timed out. Please re-try by resuming HA.", Boolean.FALSE),
    SAME_CHASSIS_ERROR("Active and Standby Nodes cannot be on the same chassis", Boolean.FALSE),
    CLOUD_REGIONS_NOT_MATCH("Active and Standby Nodes cannot have different cloud regions.", Boolean.FALSE);

    /**
     * Both fields are set once in the constructor and never changed afterwards.
     */
    private String validationResponseDetails;
    private boolean validationStatus;
    
    /**
     * The Boolean.TRUE and Boolean.FALSE arguments are unboxed into the primitive field, so the
     * stored flag cannot be null.
     */
    FDMHANodesJoinValidationResponseType(String validationResponseDetails, boolean validationStatus){
        this.validationResponseDetails = validationResponseDetails;
        this.validationStatus = validationStatus;
    }

    @Override
    public String getDetails() {
        return this.validationResponseDetails;
    }

    /**
     * Boxes the primitive flag, so it never returns null.
     */
    public Boolean isSuccess() {
        return this.validationStatus;
    }
}
