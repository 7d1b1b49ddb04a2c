package com.cisco.ngfw.onbox.backend.models.deployment;

import com.cisco.ngfw.onbox.models.EncryptedString;
import com.cisco.ngfw.onbox.utils.security.EncryptionUtil;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

@SuppressWarnings("unused")
public class PKI_ExternalCertEOData extends PKI_CertificateBaseEOData{

    @JsonCreator
    public PKI_ExternalCertEOData(@JsonProperty("name") String name,
                                     @JsonProperty("id") String uuid,
                                     @JsonProperty("cert") EncryptedString cert) {
        // Like the CA variant, the certificate is decrypted before it is passed to the base class.
        super(name, uuid, EncryptionUtil.decrypt(cert.getEncryptedString()));
    }
}
