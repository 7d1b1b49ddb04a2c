/*
 * Base record for certificate objects sent to deployment, holding a name, an id and the
 * certificate text. The subclasses shown pass that text in already decrypted, while Jackson can
 * also build this class directly from the three JSON keys.
 */
package com.cisco.ngfw.onbox.backend.models.deployment;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

@SuppressWarnings("unused")
public class PKI_CertificateBaseEOData extends BaseObjectEOData {

    private String cert;

    @JsonCreator
    public PKI_CertificateBaseEOData(@JsonProperty("name") String name,
                                     @JsonProperty("id") String uuid,
                                     @JsonProperty("cert") String cert) {
        this.setName(name);
        this.setUuid(uuid);
        this.setCert(cert);
    }

    public String getCert() {
        return cert;
    }

    public void setCert(String cert) {
        this.cert = cert;
    }
}
