/*
 * Shared Jackson port model that ExternalPort extends. Only adminState, adminSpeed and adminDuplex
 * are ordinary read-write properties; every other field is write-only, so Jackson fills it from
 * incoming JSON but omits it when serializing. A port read from a response therefore carries its
 * full status to Java callers. Serializing it emits only the three admin settings plus whatever
 * subclasses and SSPEntity add.
 */
package com.cisco.ngfw.onbox.ssp.models;

import com.fasterxml.jackson.annotation.JsonProperty;

public class PortBase extends SSPEntity {

    /**
     * These three admin fields are the only ones in this class that Jackson writes out, so a value
     * changed through their setters is what a serialized port carries.
     */
    private String adminState;
    private String adminSpeed;
    private String adminDuplex;

    /**
     * Write-only, like each annotated field below: deserialization sets it and serialization skips
     * it. Removing the annotation would make the value appear in outgoing JSON.
     */
    @JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
    private String speedCap;

    @JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
    private String dtagVlan;

    @JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
    private String flowCtrlPolicy;

    @JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
    private String hashAlg;

    @JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
    private String ifType;

    @JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
    private String locale;

    /**
     * operState is write-only, so it can be read after deserialization but is never sent; the
     * writable state in this class is adminState.
     */
    @JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
    private String operState;

    @JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
    private String portId;

    @JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
    private String qosPrio;

    @JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
    private String ssaPortType;

    @JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
    private String ssaVlanId;

    @JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
    private String switchId;

    @JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
    private String transport;

    @JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
    private String type;

    /**
     * urllink is write-only, so it is not echoed back on serialization.
     */
    @JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
    private String urllink;

    @JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
    private String vlanStatus;

    /**
     * Each of the three inline fields is bound on its own and stays null when the response omits
     * it.
     */
    @JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
    private String inlinePeerDn;

    @JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
    private String inlinePeerName;

    @JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
    private String inlineState;

    /**
     * dn is write-only as well, so a serialized port carries no dn from this class; Java code
     * reads it through getDn after deserialization.
     */
    @JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
    private String dn;

    /**
     * Getters of write-only fields still work for Java callers; the access setting only hides them
     * from Jackson serialization.
     */
    public String getDn() {
        return dn;
    }

    /**
     * Calling a setter of a write-only field from Java changes the object but not its serialized
     * JSON.
     */
    public void setDn(String dn) {
        this.dn = dn;
    }

    public String getSpeedCap() {
        return speedCap;
    }

    public void setSpeedCap(String speedCap) {
        this.speedCap = speedCap;
    }

    public String getInlinePeerDn() {
        return inlinePeerDn;
    }

    public void setInlinePeerDn(String inlinePeerDn) {
        this.inlinePeerDn = inlinePeerDn;
    }

    public String getInlinePeerName() {
        return inlinePeerName;
    }

    public void setInlinePeerName(String inlinePeerName) {
        this.inlinePeerName = inlinePeerName;
    }

    public String getInlineState() {
        return inlineState;
    }

    public void setInlineState(String inlineState) {
        this.inlineState = inlineState;
    }

    /**
     * adminState is read from and written to JSON, so a value set here is included when the port
     * is serialized.
     */
    public String getAdminState() {
        return adminState;
    }

    public void setAdminState(String adminState) {
        this.adminState = adminState;
    }

    public String getAdminDuplex() {
        return adminDuplex;
    }

    public void setAdminDuplex(String adminDuplex) {
        this.adminDuplex = adminDuplex;
    }

    public String getAdminSpeed() {
        return adminSpeed;
    }

    public void setAdminSpeed(String adminSpeed) {
        this.adminSpeed = adminSpeed;
    }

    public String getDtagVlan() {
        return dtagVlan;
    }

    public void setDtagVlan(String dtagVlan) {
        this.dtagVlan = dtagVlan;
    }

    public String getFlowCtrlPolicy() {
        return flowCtrlPolicy;
    }

    public void setFlowCtrlPolicy(String flowCtrlPolicy) {
        this.flowCtrlPolicy = flowCtrlPolicy;
    }

    public String getHashAlg() {
        return hashAlg;
    }

    public void setHashAlg(String hashAlg) {
        this.hashAlg = hashAlg;
    }

    public String getIfType() {
        return ifType;
    }

    public void setIfType(String ifType) {
        this.ifType = ifType;
    }

    public String getLocale() {
        return locale;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public String getOperState() {
        return operState;
    }

    public void setOperState(String operState) {
        this.operState = operState;
    }

    public String getPortId() {
        return portId;
    }

    public void setPortId(String portId) {
        this.portId = portId;
    }

    public String getQosPrio() {
        return qosPrio;
    }

    public void setQosPrio(String qosPrio) {
        this.qosPrio = qosPrio;
    }

    public String getSsaPortType() {
        return ssaPortType;
    }

    public void setSsaPortType(String ssaPortType) {
        this.ssaPortType = ssaPortType;
    }

    public String getSsaVlanId() {
        return ssaVlanId;
    }

    public void setSsaVlanId(String ssaVlanId) {
        this.ssaVlanId = ssaVlanId;
    }

    public String getSwitchId() {
        return switchId;
    }

    public void setSwitchId(String switchId) {
        this.switchId = switchId;
    }

    public String getTransport() {
        return transport;
    }

    public void setTransport(String transport) {
        this.transport = transport;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getUrllink() {
        return urllink;
    }

    public void setUrllink(String urllink) {
        this.urllink = urllink;
    }

    public String getVlanStatus() {
        return vlanStatus;
    }

    public void setVlanStatus(String vlanStatus) {
        this.vlanStatus = vlanStatus;
    }
}
