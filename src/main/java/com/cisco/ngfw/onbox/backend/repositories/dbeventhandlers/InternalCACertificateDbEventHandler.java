/*
 * This is the write handler for internal CA certificates. It reuses the internal certificate steps
 * and sets caExtension, so self-signed certificates are generated as CA certificates. Stored
 * copies are loaded by UUID as InternalCACertificate.
 */
package com.cisco.ngfw.onbox.backend.repositories.dbeventhandlers;

import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.models.CertificateBase;
import com.cisco.ngfw.onbox.models.InternalCACertificate;

import org.springframework.stereotype.Component;

@Component
public class InternalCACertificateDbEventHandler extends InternalCertificateBaseDbEventHandler<InternalCACertificate> {

    public InternalCACertificateDbEventHandler() {
        // The flag is set in the constructor, so it is in place before any create reaches
        // generateSelfSignedCert.
        this.caExtension = true;
    }
    
    @Override
    public CertificateBase getCertificateFromDB(String entityUuid, RepositoryParam repositoryParam) {
        return configurationEntityRepository.getObjectByUuid(InternalCACertificate.class, entityUuid, repositoryParam);
    }
}
