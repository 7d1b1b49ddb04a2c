/*
 * Decrypts the private key of an imported internal certificate in place before the inherited
 * validation runs.
 */
package com.cisco.ngfw.onbox.backend.cfgimpexp.imphandlers;

import com.cisco.ngfw.onbox.models.InternalCertificateBase;
import com.cisco.ngfw.onbox.utils.security.EncryptionUtil;

import org.apache.commons.lang.StringUtils;

/**
 * Base Import Handler for InternalCertificateBase
 *
 * @param <T>
 */
public abstract class InternalCertificateBaseCfgImportHandler<T extends InternalCertificateBase>
        extends CertificateBaseCfgImportHandler<T> {

    @Override
    public void beforeValidation(T entity) {
        // A null key or an empty encrypted string is left unchanged, so EncryptionUtil.decrypt
        // only ever receives non-empty input.
        if (entity.getPrivateKey() != null && !StringUtils.isEmpty(entity.getPrivateKey().getEncryptedString())) {
            String encryptedPrivateKey = entity.getPrivateKey().getEncryptedString();
            entity.getPrivateKey().setEncryptedString(EncryptionUtil.decrypt(encryptedPrivateKey));
        }
        // This runs after decryption, so the parent validation step sees the decrypted key.
        super.beforeValidation(entity);
    }
}
