/*
 * This is the certificate write handler for external CA certificates. It loads the stored
 * certificate by UUID as an ExternalCACertificate and leaves the creation steps of
 * CertificateBaseDbEventHandler as they are.
 */
package com.cisco.ngfw.onbox.backend.repositories.dbeventhandlers;

import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.models.CertificateBase;
import com.cisco.ngfw.onbox.models.ExternalCACertificate;

import org.springframework.stereotype.Component;

@Component
public class ExternalCACertificateDbEventHandler extends CertificateBaseDbEventHandler<ExternalCACertificate> {

    @Override
    public CertificateBase getCertificateFromDB(String entityUuid, RepositoryParam repositoryParam) {      
        return configurationEntityRepository.getObjectByUuid(ExternalCACertificate.class, entityUuid, repositoryParam);
    }

    /**
     * Nothing is added to the base creation steps.
     */
    @Override
    public void beforeCreateCertificate(ExternalCACertificate entity, RepositoryParam repositoryParam) {      
        super.beforeCreateCertificate(entity, repositoryParam);
        return;
    }
}
