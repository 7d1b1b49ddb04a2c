/*
 * Internal CA certificate record for deployment, built from three inputs. The certificate supplies
 * the name, the id and the certificate text, which is decrypted before it reaches the base class.
 * kekData supplies the kek_encrypted_key, kek_filename and kek_sha values, which are copied into
 * this object, and the KEXGroup is kept by reference.
 */
package com.cisco.ngfw.onbox.backend.models.deployment;

import com.cisco.ngfw.onbox.models.InternalCACertificate;
import com.cisco.ngfw.onbox.utils.security.EncryptionUtil;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

@SuppressWarnings("unused")
public class PKI_InternalCAEOData extends PKI_CertificateBaseEOData {

    private String kek_encrypted_key;
    private KEXGroup kex_group;
    private String kek_filename;
    private String kek_sha;

    /**
     * certificate and kekData must be non-null, since methods are called on both, while a null
     * kexGroup is simply stored. The kek values are copied once, so later changes to kekData do
     * not reach this object.
     */
    @JsonCreator
    public PKI_InternalCAEOData(@JsonProperty("certificate") InternalCACertificate certificate, @JsonProperty("kekData") EncryptionData kekData, @JsonProperty("kexGroup") KEXGroup kexGroup) {
        super(certificate.getName(), certificate.getUuid(), EncryptionUtil.decrypt(certificate.getCert().getEncryptedString()));
        this.kek_encrypted_key = kekData.getKek_encrypted_key();
        this.kek_filename = kekData.getKek_filename();
        this.kek_sha = kekData.getKek_sha();
        this.kex_group = kexGroup;
    }

    public String getKek_encrypted_key() {
        return kek_encrypted_key;
    }

    public void setKek_encrypted_key(String kek_encrypted_key) {
        this.kek_encrypted_key = kek_encrypted_key;
    }

    public KEXGroup getKex_group() {
        return kex_group;
    }

    public void setKex_group(KEXGroup kex_group) {
        this.kex_group = kex_group;
    }

    public String getKek_filename() {
        return kek_filename;
    }

    public void setKek_filename(String kek_filename) {
        this.kek_filename = kek_filename;
    }

    public String getKek_sha() {
        return kek_sha;
    }

    public void setKek_sha(String kek_sha) {
        this.kek_sha = kek_sha;
    }
}
