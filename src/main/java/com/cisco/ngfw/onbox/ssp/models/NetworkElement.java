/*
 * Jackson-bound device record carrying id, model, inventory and operability status, plus
 * out-of-band interface settings (IP, mask, gateway, boot protocol and oobIfGwUseDp), all as
 * strings. Every property is plain read-write, so values read from JSON are also written back out
 * on serialization, while unknown incoming properties are dropped.
 */
package com.cisco.ngfw.onbox.ssp.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown=true)
public class NetworkElement extends SSPEntity {
    private String id;
    private String inventoryStatus;
    private String model;
    /**
     * The out-of-band address, mask and gateway are kept as text, and nothing checks that they
     * form a consistent subnet.
     */
    private String oobIfGw;
    private String oobIfIp;
    private String oobIfMask;
    private String oobBootProto;

    private String operability;
    private String dn;
    private String urllink;
    /**
     * Bound as oobIfGwUseDp from its accessor names; like every field here it is a string, not a
     * boolean.
     */
    private String oobIfGwUseDp;

    public String getOobIfGwUseDp() {
        return oobIfGwUseDp;
    }

    public void setOobIfGwUseDp(String oobIfGwUseDp) {
        this.oobIfGwUseDp = oobIfGwUseDp;
    }

    /**
     * No-argument constructor that Jackson needs to create the object before calling the setters.
     */
    public NetworkElement() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getInventoryStatus() {
        return inventoryStatus;
    }

    public void setInventoryStatus(String inventoryStatus) {
        this.inventoryStatus = inventoryStatus;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getOobIfGw() {
        return oobIfGw;
    }

    public void setOobIfGw(String oobIfGw) {
        this.oobIfGw = oobIfGw;
    }

    public String getOobIfIp() {
        return oobIfIp;
    }

    public void setOobIfIp(String oobIfIp) {
        this.oobIfIp = oobIfIp;
    }

    public String getOobIfMask() {
        return oobIfMask;
    }

    public void setOobIfMask(String oobIfMask) {
        this.oobIfMask = oobIfMask;
    }

    public String getOperability() {
        return operability;
    }

    public void setOperability(String operability) {
        this.operability = operability;
    }

    public String getDn() {
        return dn;
    }

    public void setDn(String dn) {
        this.dn = dn;
    }

    public String getUrllink() {
        return urllink;
    }

    public void setUrllink(String urllink) {
        this.urllink = urllink;
    }

    public String getOobBootProto() {
        return oobBootProto;
    }

    public void setOobBootProto(String oobBootProto) {
        this.oobBootProto = oobBootProto;
    }


}
