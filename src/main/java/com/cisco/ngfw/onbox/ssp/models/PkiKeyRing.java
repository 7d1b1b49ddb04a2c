/*
 * Jackson binding target that keeps the certificate, key, trust point and name as strings straight
 * from the chassis, with unknown keys ignored.
 */
package com.cisco.ngfw.onbox.ssp.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Key ring of the chassis HTTPS service: certificate, private key, trust point and distinguished name.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PkiKeyRing extends SSPEntity {

    private String cert;
    /**
     * Holds the private key text as received; the getter returns it unchanged.
     */
    private String key;
    private String tp;
    private String dn;

    public String getCert() {
        return cert;
    }

    public void setCert(String cert) {
        this.cert = cert;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getTp() {
        return tp;
    }

    public void setTp(String tp) {
        this.tp = tp;
    }

    public String getDn() {
        return dn;
    }

    public void setDn(String dn) {
        this.dn = dn;
    }
}
