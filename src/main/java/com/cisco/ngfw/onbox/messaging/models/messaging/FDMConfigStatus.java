/*
 * Mutable bean holding a deployment checksum and a flag telling whether an HA import is in
 * progress; both start unset (null and false).
 */
package com.cisco.ngfw.onbox.messaging.models.messaging;

public class FDMConfigStatus {

    private String deploymentChecksum;
    private boolean haImport;

    public FDMConfigStatus() {
    }

    public String getDeploymentChecksum() {
        return deploymentChecksum;
    }

    public void setDeploymentChecksum(String deploymentChecksum) {
        this.deploymentChecksum = deploymentChecksum;
    }

    public boolean isHAImportInProgress() {
        return haImport;
    }

    public void setHAImportInProgress(boolean haImport) {
        this.haImport = haImport;
    }
}
