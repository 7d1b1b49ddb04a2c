/*
 * Handles internal CA certificates. Setting caExtension makes any self-signed certificate
 * generated by the base class carry the CA extension. Stored InternalCACertificate rows are looked
 * up by UUID for edits.
 */
package com.cisco.ngfw.onbox.backend.repositories.dbeventhandlers;

import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.models.CertificateBase;
import com.cisco.ngfw.onbox.models.InternalCACertificate;

import org.springframework.stereotype.Component;

/**
 * Internal CA certificate specific implementation of
 * InternalCertificateBaseDbEventHandler.
 */
@Component
public class InternalCACertificateDbEventHandler
        extends InternalCertificateBaseDbEventHandler {

    public InternalCACertificateDbEventHandler() {
        // generateSelfSignedCert in the base class reads this flag. Setting it in the constructor
        // means it is in place before any write event reaches the bean.
        this.caExtension = true;
    }

    @Override
    public CertificateBase getCertificateFromDB(String entityUuid,RepositoryParam repositoryParam) {
        return (CertificateBase) configurationEntityRepository
                .getObjectByUuid(InternalCACertificate.class, entityUuid,repositoryParam);
    }
}
