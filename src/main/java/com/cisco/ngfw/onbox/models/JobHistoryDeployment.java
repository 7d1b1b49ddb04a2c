/*
 * Job history record that adds a deployment status uuid string and declares status as its HTTP
 * filter key.
 */
package com.cisco.ngfw.onbox.models;

import com.cisco.ngfw.onbox.annotations.ApiHttpFilterKeys;

@ApiHttpFilterKeys("status")
public class JobHistoryDeployment extends JobHistoryEntity {

    private String deploymentStatusUuid;

    public String getDeploymentStatusUuid() {
        return deploymentStatusUuid;
    }

    public void setDeploymentStatusUuid(String deploymentStatusUuid) {
        this.deploymentStatusUuid = deploymentStatusUuid;
    }
}
