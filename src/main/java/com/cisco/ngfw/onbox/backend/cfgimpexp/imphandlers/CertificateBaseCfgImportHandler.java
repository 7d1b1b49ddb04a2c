package com.cisco.ngfw.onbox.backend.cfgimpexp.imphandlers;

import com.cisco.ngfw.onbox.models.CertificateBase;
import com.cisco.ngfw.onbox.utils.security.EncryptionUtil;

import org.apache.commons.lang.StringUtils;

/**
 * Config import handler helper class to store checks / actions common to both trusted and internal
 * certificates
 */
public abstract class CertificateBaseCfgImportHandler<T extends CertificateBase> extends ConfigImportHandlerBase<T> {
    /**
     * Certificate text arrives encrypted in the import data and is decrypted here so validation
     * runs on the plain certificate; a null or empty encrypted string is left untouched.
     */
    @Override
    public void beforeValidation(T entity) {
        if (entity.getCert() != null
                && !StringUtils.isEmpty(entity.getCert().getEncryptedString())) {
            String encryptedCert = entity.getCert().getEncryptedString();
            entity.getCert().setEncryptedString(EncryptionUtil.decrypt(encryptedCert));
        }
        // The base validation hook runs after decryption, never before.
        super.beforeValidation(entity);
    }
}
