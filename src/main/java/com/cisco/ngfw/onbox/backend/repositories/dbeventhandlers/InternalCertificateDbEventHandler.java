/*
 * Edit handling for internal certificates that also pushes the change to the platform when the
 * edited certificate is the one the web UI uses. The check runs only when both the certificate and
 * the private key arrive unmasked, and it runs before the shared edit steps. It loads all
 * WebUICertificate entities. If exactly one exists and it references this certificate's UUID, an
 * encrypted clone of the entity is placed on it and sent through PlatformSyncer. Stored copies are
 * loaded by UUID as InternalCertificate.
 */
package com.cisco.ngfw.onbox.backend.repositories.dbeventhandlers;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.models.CertificateBase;
import com.cisco.ngfw.onbox.models.InternalCertificate;
import com.cisco.ngfw.onbox.models.PlatformSyncer;
import com.cisco.ngfw.onbox.models.devicesetting.WebUICertificate;
import com.cisco.ngfw.onbox.utils.security.EncryptionUtil;

import java.util.Collection;

import org.apache.commons.lang.SerializationUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class InternalCertificateDbEventHandler extends InternalCertificateBaseDbEventHandler<InternalCertificate> {
    
    private static Logger logger = LoggerFactory.getLogger(InternalCertificateDbEventHandler.class);
    
    @Autowired
    PlatformSyncer platformSyncer;
    
    @Autowired
    ConfigurationEntityRepository configurationEntityRepository;
    
    @Override
    public CertificateBase getCertificateFromDB(String entityUuid, RepositoryParam repositoryParam) {
        return configurationEntityRepository.getObjectByUuid(InternalCertificate.class, entityUuid, repositoryParam);
    }

    @Override
    public void beforeEditCertificate(InternalCertificate entity, RepositoryParam repositoryParam) {
        // A masked field means no new value was supplied, so there is nothing new to push to the
        // platform.
        if (!entity.getCert().isMasked() && !entity.getPrivateKey().isMasked()) {
            checkAndSyncronizeWebUiCertificate(entity);
        }
        
        // The sync runs before the base steps, which encrypt the private key on the entity itself.
        // The sync therefore starts from plain values and encrypts its own copy.
        super.beforeEditCertificate(entity, repositoryParam);
    }

    /**
     * Checks for WebUICertificate entity is using the certificate that is under processing. 
     * If it is using this certificate, then sync the certificate to the platform. 
     * @param entity
     */
    private void checkAndSyncronizeWebUiCertificate( InternalCertificate entity ) {
        // we need to fetch any WebUICertificate that is using this certificate.
        RepositoryParam param = new RepositoryParam().numRefLevels(3);
        Collection<WebUICertificate> webUICertificates = 
                configurationEntityRepository.getAll(WebUICertificate.class, param).getEntities();

        // Zero entities, several entities, or a null collection all mean no sync.
        if (null != webUICertificates && webUICertificates.size() == 1) {
            WebUICertificate webUICertificate = webUICertificates.iterator().next();
            InternalCertificate internalCertificateInUse = webUICertificate.getCertificate();

            // getCertificate() must be non-null here.
            if (internalCertificateInUse.getUuid().equals(entity.getUuid())) {
                logger.info("Updated the certificate under WebUICertificate, syncing to platform.");

                // convert it to encrypted form
                InternalCertificate encryptedCopy = (InternalCertificate) SerializationUtils.clone(entity);
                encryptedCopy.getCert()
                        .setEncryptedString(EncryptionUtil.encrypt(encryptedCopy.getCert().getEncryptedString()));
                encryptedCopy.getPrivateKey()
                        .setEncryptedString(EncryptionUtil.encrypt(encryptedCopy.getPrivateKey().getEncryptedString()));

                // The changed WebUICertificate is only sent to the platform. This method does not
                // write it to the repository.
                webUICertificate.setCertificate(encryptedCopy);
                platformSyncer.update(WebUICertificate.class, webUICertificate);
            }
        }
    }
}
