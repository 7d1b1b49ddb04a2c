/*
 * External CA certificate record for deployment. The constructor decrypts the incoming certificate
 * before handing it to the base class, and it starts with an empty CRL list that code can replace
 * later.
 */
package com.cisco.ngfw.onbox.backend.models.deployment;

import com.cisco.ngfw.onbox.models.EncryptedString;
import com.cisco.ngfw.onbox.utils.security.EncryptionUtil;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unused")
public class PKI_ExternalCAEOData extends PKI_CertificateBaseEOData{

    private List<String> crls;

    @JsonCreator
    public PKI_ExternalCAEOData(@JsonProperty("name") String name,
                                     @JsonProperty("id") String uuid,
                                     @JsonProperty("cert") EncryptedString cert) {
        // cert must be non-null, because its encrypted string is read to build the argument for
        // the super call.
        super(name, uuid, EncryptionUtil.decrypt(cert.getEncryptedString()));
        crls = new ArrayList<>();
    }

    public List<String> getCrls() {
        return crls;
    }

    public void setCrls(List<String> crls) {
        this.crls = crls;
    }
}
