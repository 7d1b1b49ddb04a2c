/*
 * Pairs the device's monitor id, kept as a string, with its operational code; both stay null until
 * set.
 */
package com.cisco.ngfw.onbox.models.slamonitor;

import com.cisco.ngfw.onbox.models.OperationalEntity;

/**
 * The operational state of one SLA monitor as the device reports it; slaId is the device's id of
 * the monitor.
 */
public class SLAMonitorStatus extends OperationalEntity {

    private String slaId;

    private SLAOperationalCode operationalCode;

    public String getSlaId() {
        return slaId;
    }

    public void setSlaId(String slaId) {
        this.slaId = slaId;
    }

    public SLAOperationalCode getOperationalCode() {
        return operationalCode;
    }

    public void setOperationalCode(SLAOperationalCode operationalCode) {
        this.operationalCode = operationalCode;
    }
}
