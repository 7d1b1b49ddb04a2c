/*
 * Jackson-bound view grouping three lists, of CommHttps, PkiKeyRing and PkiTP entries, each bound
 * from the JSON property of the same name.
 */
package com.cisco.ngfw.onbox.ssp.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown=true)
public class HttpsSvc extends SSPEntity {

    /**
     * None of the lists are initialized, so each getter returns null when the JSON lacked that
     * property.
     */
    private List<CommHttps> commHttps;
    private List<PkiKeyRing> pkiKeyRing;
    private List<PkiTP> pkiTP;

    public List<CommHttps> getCommHttps() {
        return commHttps;
    }

    public void setCommHttps(List<CommHttps> commHttps) {
        this.commHttps = commHttps;
    }

    public List<PkiKeyRing> getPkiKeyRing() {
        return pkiKeyRing;
    }

    public void setPkiKeyRing(List<PkiKeyRing> pkiKeyRing) {
        this.pkiKeyRing = pkiKeyRing;
    }

    public List<PkiTP> getPkiTP() {
        return pkiTP;
    }

    public void setPkiTP(List<PkiTP> pkiTP) {
        this.pkiTP = pkiTP;
    }
}
