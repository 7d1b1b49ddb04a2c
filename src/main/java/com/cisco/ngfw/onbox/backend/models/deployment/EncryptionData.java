package com.cisco.ngfw.onbox.backend.models.deployment;

/**
 * A certificate key encrypted with the key encryption key (KEK) of the device: the encrypted key,
 * the file holding the KEK and the SHA of the KEK.
 */
public class EncryptionData {

    private String kek_encrypted_key;

    private String kek_filename;

    private String kek_sha;

    public String getKek_encrypted_key() {
        return kek_encrypted_key;
    }

    public void setKek_encrypted_key(String kek_encrypted_key) {
        this.kek_encrypted_key = kek_encrypted_key;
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
