/*
 * Plain serializable bean that identifies a requesting device by its UUID string and carries a
 * timestamp. Both fields stay null or zero until the setters run.
 */
package com.cisco.ngfw.messages.manager;

import java.io.Serializable;

public class DeploymentDatabaseRequest implements Serializable {
    private static final long serialVersionUID = -7902891709811532089L;

    private String deviceUuid;
    private long timestamp;

    public String getDeviceUuid() {
        return deviceUuid;
    }

    public void setDeviceUuid(String deviceUuid) {
        this.deviceUuid = deviceUuid;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

}
