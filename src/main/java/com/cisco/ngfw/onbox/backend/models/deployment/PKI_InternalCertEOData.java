/*
 * Internal certificate record for deployment, like the internal CA record but without a KEXGroup.
 * It takes the name, the id and the decrypted certificate text from the certificate and copies the
 * three kek values from kekData into public fields.
 */
package com.cisco.ngfw.onbox.backend.models.deployment;

import com.cisco.ngfw.onbox.models.InternalCertificate;
import com.cisco.ngfw.onbox.utils.security.EncryptionUtil;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

@SuppressWarnings("unused")
public class PKI_InternalCertEOData extends PKI_CertificateBaseEOData {

    public String kek_encrypted_key;
    public String kek_filename;
    public String kek_sha;

    /**
     * Both arguments must be non-null, because methods are called on each.
     */
    @JsonCreator
    public PKI_InternalCertEOData(@JsonProperty("certificate") InternalCertificate certificate,
                                  @JsonProperty("kekData") EncryptionData kekData) {
        super(certificate.getName(), certificate.getUuid(), EncryptionUtil.decrypt(certificate.getCert().getEncryptedString()));
        this.kek_encrypted_key = kekData.getKek_encrypted_key();
        this.kek_filename = kekData.getKek_filename();
        this.kek_sha = kekData.getKek_sha();
    }
}
