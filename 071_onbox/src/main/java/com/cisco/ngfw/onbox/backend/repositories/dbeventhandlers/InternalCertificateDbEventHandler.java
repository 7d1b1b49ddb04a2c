/*
 * Before an internal certificate edit is stored, pushes the edited certificate to the platform
 * when it is the one the web UI setting uses. getCertificateFromDB loads an InternalCertificate by
 * UUID through the configuration repository. beforeEditCertificate runs the web UI check only when
 * both the certificate and the private key arrive unmasked, and then always hands off to the
 * parent class's edit handling.
 */
package com.cisco.ngfw.onbox.backend.repositories.dbeventhandlers;

import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.models.CertificateBase;
import com.cisco.ngfw.onbox.models.InternalCertificate;
import com.cisco.ngfw.onbox.models.PlatformSyncer;
import com.cisco.ngfw.onbox.models.devicesetting.WebUICertificate;

import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Any DB related events for {@link InternalCertificate} will be handled by this class.
 *
 */
@Component
public class InternalCertificateDbEventHandler extends InternalCertificateBaseDbEventHandler{

    private static Logger logger = LoggerFactory.getLogger(InternalCertificateDbEventHandler.class);

    @Autowired
    PlatformSyncer platformSyncer;

    @Autowired
    ConfigurationEntityRepository configurationEntityRepository;

    @Override
    public CertificateBase getCertificateFromDB(String entityUuid, RepositoryParam repositoryParam) {
        return (CertificateBase) configurationEntityRepository.getObjectByUuid(InternalCertificate.class, entityUuid, repositoryParam);
    }

    /*
     * (non-Javadoc)
     * @see com.cisco.ngfw.onbox.backend.repositories.dbeventhandlers.CertificateBaseDbEventHandler#
     * beforeEditCertificate(com.cisco.ngfw.onbox.models.CertificateBase,
     * com.cisco.ngfw.onbox.backend.repositories.RepositoryParam)
     */
    @Override
    public void beforeEditCertificate(CertificateBase entity, RepositoryParam repositoryParam) {

        // A masked value is a placeholder rather than real material, so the web UI sync runs only
        // when both the certificate and the key were sent in full. An edit that leaves either one
        // masked skips the sync and goes straight to the parent handling.
        if (!entity.getCert().isMasked() && !entity.getPrivateKey().isMasked()) {
            checkAndSyncronizeWebUiCertificate(entity);
        }

        // Runs in every case, including masked edits. It runs after any platform sync, so the sync
        // sees the entity exactly as the caller sent it.
        super.beforeEditCertificate(entity, repositoryParam);
    }

    /**
     * If system is configured to use the certificate being modified as web UI certificate, then sync the webui certificate
     * with the new platform config changes.
     * @param entity - modified internal certificate
     */
    private void checkAndSyncronizeWebUiCertificate(CertificateBase entity) {
        // Check if its configured as web server certificate
        RepositoryParam param = new RepositoryParam<>().numRefLevels(3);
        Collection<WebUICertificate> webUICertificates = configurationEntityRepository.getAll(WebUICertificate.class, param).getEntities();
        // A null result, no WebUICertificate, or more than one all skip the sync without any log
        // entry.
        if (null != webUICertificates && webUICertificates.size() == 1) {
            WebUICertificate webUICertificate = webUICertificates.iterator().next();
            InternalCertificate internalCertificateInUse = webUICertificate.getCertificate();
            // Matching is by UUID only. If the web UI points at a different certificate, nothing
            // is synced.
            if (internalCertificateInUse.getUuid().equals(entity.getUuid())) {
                logger.info("Updated the certificate under WebUICertificate, syncing to platform.");
                // The setting's reference is replaced with the edited entity so the platform
                // update carries the new certificate and key. The cast requires the edited entity
                // to be an InternalCertificate.
                webUICertificate.setCertificate((InternalCertificate)entity);
                platformSyncer.update(WebUICertificate.class, webUICertificate);
            }
        }
    }

}
