/*
 * External CA certificate that adds revocation settings: the check type (NONE by default), a CRL
 * cache time from 1 to 1440 that defaults to 60, and a flag that turns off the OCSP nonce when
 * true.
 */
package com.cisco.ngfw.onbox.models;

import com.cisco.ngfw.onbox.annotations.EOTypeInfo;
import com.cisco.ngfw.onbox.models.ssl.SSLPolicyCertificate;

import javax.validation.constraints.NotNull;

import org.hibernate.validator.constraints.Range;

/**
 * Certificate which is externally SSL CA certificate by current device.
 *
 */
@EOTypeInfo(eoType = "PKI_ExternalCA")
public class ExternalCACertificate extends ExternalCertificate implements ExportToSqlite, SSLPolicyCertificate {
    @NotNull
    private RevocationCheckType revocationCheck = RevocationCheckType.NONE;

    @NotNull
    @Range(min = 1, max = 1440, message = "VAL.invalidCacheTimeValue")
    private int crlCacheTime = 60;

    @NotNull
    private Boolean disableOcspNonce = false;

    public RevocationCheckType getRevocationCheck() {
        return revocationCheck;
    }

    public void setRevocationCheck(RevocationCheckType revocationCheck) {
        this.revocationCheck = revocationCheck;
    }

    public int getCrlCacheTime() {
        return crlCacheTime;
    }

    /**
     * The setter does not check the range, so a value such as 0 or 2000 is stored and is caught
     * only when the bean is validated.
     */
    public void setCrlCacheTime(int crlCacheTime) {
        this.crlCacheTime = crlCacheTime;
    }

    public Boolean getDisableOcspNonce() {
        return disableOcspNonce;
    }

    public void setDisableOcspNonce(Boolean disableOcspNonce) {
        this.disableOcspNonce = disableOcspNonce;
    }
}
