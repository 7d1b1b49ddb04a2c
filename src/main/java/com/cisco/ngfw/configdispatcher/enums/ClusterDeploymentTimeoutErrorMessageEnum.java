/*
 * Maps each way a cluster hold or app sync can end early to a fixed error text, which
 * getErrorMessage returns.
 */
package com.cisco.ngfw.configdispatcher.enums;

public enum ClusterDeploymentTimeoutErrorMessageEnum {
    CLUSTER_HOLD_REQUEST_TIMEOUT("Cluster Hold Request Timed Out by LINA"), 
    CLUSTER_HOLD_REQUEST_ABORT("Cluster Hold Request is Aborted by LINA"), 
    CLUSTER_APP_SYNC_TIMEOUT("Received Cluster App Sync Timed out from LINA");
    
    private String errorMessage;
    
    private ClusterDeploymentTimeoutErrorMessageEnum(String errorMessage) {
        this.errorMessage = errorMessage;
    }
    
    public String getErrorMessage() {
        return this.errorMessage;
    }

}
