/*
 * Handles ExternalCACertificate entities, which ConfigEntityDbEventHandlers selects through the
 * class name. It supplies the stored-certificate lookup that the certificate base handler calls,
 * and applies upgrade-time adjustments before the common create logic runs.
 */
package com.cisco.ngfw.onbox.backend.repositories.dbeventhandlers;

import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.models.CertificateBase;
import com.cisco.ngfw.onbox.models.ExternalCACertificate;

import org.springframework.stereotype.Component;

@Component
public class ExternalCACertificateDbEventHandler
        extends CertificateBaseDbEventHandler {

    @Override
    public CertificateBase getCertificateFromDB(String entityUuid,RepositoryParam repositoryParam) {
        // Loads the stored copy by UUID, using the same repository parameters as the write in
        // progress.
        return configurationEntityRepository
                .getObjectByUuid(ExternalCACertificate.class, entityUuid,repositoryParam);
    }

    @Override
    public void beforeCreateCertificate(CertificateBase entity, RepositoryParam repositoryParam) {
        handleDbEventsDuringUpgrade(entity, repositoryParam);
        // The upgrade adjustment above has already changed the entity before the shared create
        // logic sees it.
        super.beforeCreateCertificate(entity, repositoryParam);
    }
}
