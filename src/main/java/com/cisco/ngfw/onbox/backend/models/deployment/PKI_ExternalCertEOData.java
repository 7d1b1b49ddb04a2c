package com.cisco.ngfw.onbox.backend.models.deployment;

import com.cisco.ngfw.onbox.models.EncryptedString;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

@SuppressWarnings("unused")
public class PKI_ExternalCertEOData extends PKI_CertificateBaseEOData{

    @JsonCreator
    public PKI_ExternalCertEOData(@JsonProperty("name") String name,
                                     @JsonProperty("id") String uuid,
                                     @JsonProperty("cert") EncryptedString cert) {
        // Unlike the CA variant, this passes on the encrypted string without decrypting it.
        super(name, uuid, cert.getEncryptedString());
    }
}
