/*
 * Operational model of one analytics center registration with name, host and status, all plain
 * settable fields.
 */
package com.cisco.ngfw.onbox.models.facregistration;

import com.cisco.ngfw.onbox.models.OperationalEntity;
import com.cisco.ngfw.onbox.models.facregistration.enums.FirepowerAnalyticsStatus;

/**
 * A registration with an analytics center as the box reports it, with its connection status.
 */
public class FirepowerAnalyticsServer extends OperationalEntity {

    /**
     * Unlike the configuration model, name and host carry no validation here.
     */
    private String name;

    private String host;

    /**
     * Null until set; its values come from FirepowerAnalyticsStatus.
     */
    private FirepowerAnalyticsStatus status;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public FirepowerAnalyticsStatus getStatus() {
        return status;
    }

    public void setStatus(FirepowerAnalyticsStatus status) {
        this.status = status;
    }
}
