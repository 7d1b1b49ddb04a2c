/*
 * Base class for certificate exporters that must encrypt a private key. encryptKey delegates to
 * the injected CertEncryptTool, which has to be wired by Spring before any export runs.
 */
package com.cisco.ngfw.onbox.deploy.sqlite.exporters;

import com.cisco.ngfw.onbox.backend.models.deployment.EncryptionData;
import com.cisco.ngfw.onbox.models.CertificateBase;
import com.fasterxml.jackson.core.JsonProcessingException;

import org.springframework.beans.factory.annotation.Autowired;

public abstract class InternalCertificateExporterBase<T extends CertificateBase> extends ObjectExporterBase<T> {

    @Autowired
    CertEncryptTool certEncryptTool;

    protected EncryptionData encryptKey(String key) throws JsonProcessingException {
        return certEncryptTool.encryptKey(key);
    }
}
