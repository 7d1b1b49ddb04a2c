/*
 * Jackson-bound model of an external port that extends PortBase with rn, name and autoNeg, which
 * are read from and written to JSON. The aggregation, chassis, slot, UDLD and state-reason values
 * are marked write-only. Jackson fills them on deserialization but leaves them out on
 * serialization, so Java callers can reach them through getters, but they are never sent back out.
 */
package com.cisco.ngfw.onbox.ssp.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown=true)
public class ExternalPort extends PortBase {
    private String rn;
    private String name;
    private String autoNeg;

    /**
     * Write-only in Jackson terms: accepted from incoming JSON and omitted from outgoing JSON. The
     * getter still returns the value to Java code.
     */
    @JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
    private String aggrPortId;

    @JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
    private String chassisId;

    @JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
    private String operStateReason;

    @JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
    private String slotId;

    @JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
    private String udldOperState;

    /**
     * No-argument constructor that Jackson uses to create the object before calling the setters.
     */
    public ExternalPort() {
    }

    public String getAutoNeg() {
        return autoNeg;
    }

    public void setAutoNeg(String autoNeg) {
        this.autoNeg = autoNeg;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getRn() {
        return rn;
    }

    public void setRn(String rn) {
        this.rn = rn;
    }

    public String getAggrPortId() {
        return aggrPortId;
    }

    public void setAggrPortId(String aggrPortId) {
        this.aggrPortId = aggrPortId;
    }

    public String getChassisId() {
        return chassisId;
    }

    public void setChassisId(String chassisId) {
        this.chassisId = chassisId;
    }

    public String getOperStateReason() {
        return operStateReason;
    }

    public void setOperStateReason(String operStateReason) {
        this.operStateReason = operStateReason;
    }

    public String getSlotId() {
        return slotId;
    }

    public void setSlotId(String slotId) {
        this.slotId = slotId;
    }

    public String getUdldOperState() {
        return udldOperState;
    }

    public void setUdldOperState(String udldOperState) {
        this.udldOperState = udldOperState;
    }
}
