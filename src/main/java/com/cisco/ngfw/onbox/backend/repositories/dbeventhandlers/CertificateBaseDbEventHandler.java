/*
 * Base class for certificate entity handlers: before a write, it fills in the certificate fields
 * and encrypts the certificate text on create and edit. Writes made with an HAImporterParam skip
 * this work. On edit, a masked certificate keeps the stored encrypted certificate and read-only
 * issuer, subject and validity fields, taken from the copy returned by the subclass's
 * getCertificateFromDB. Reads and other event types pass through without change.
 */
package com.cisco.ngfw.onbox.backend.repositories.dbeventhandlers;

import com.cisco.ngfw.onbox.backend.pjb.utils.CertificateUtils;
import com.cisco.ngfw.onbox.backend.repositories.ConfigurationEntityRepository;
import com.cisco.ngfw.onbox.backend.repositories.HAImporterParam;
import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.dbeventhandlers.DbEventParams.DbEventType;
import com.cisco.ngfw.onbox.models.CertificateBase;
import com.cisco.ngfw.onbox.utils.security.EncryptionUtil;

import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class CertificateBaseDbEventHandler<T extends CertificateBase> implements ConfigEntityDbEventHandler<T> {

    private static Logger logger = LoggerFactory.getLogger(CertificateBaseDbEventHandler.class);

    @Autowired
    ConfigurationEntityRepository configurationEntityRepository;

    /**
     * No-op read hook; its raw Collection parameter accepts any element type.
     */
    public void afterDbReadEvent(Collection ts, DbEventParams dbEventParams, RepositoryParam repositoryParam) {

    }

    @Override
    public void beforeDbWriteEvent(T dbWriteObject, DbEventParams dbEventParams, RepositoryParam repositoryParam) {

        // During HA import, entity passed through import framework is recipient of re-encryption. Avoid redundant encryption
        // by bypassing DBEventHandler
        if (repositoryParam instanceof HAImporterParam) {
            // Returning here writes the imported entity exactly as given, with its fields already
            // encrypted.
            logger.info("Skipping re-encryption of certificate fields due to import process");
            return;
        }

        logger.debug("Entering beforeDbWrite of CertificateBaseDbHandler");

        DbEventType dbEvent = dbEventParams.getDbEventType();

        // DEL and any other event types fall through, leaving the entity untouched.
        if (dbEvent == DbEventType.CREATE) {
            beforeCreateCertificate(dbWriteObject, repositoryParam);
        } else if (dbEvent == DbEventType.EDIT) {
            beforeEditCertificate(dbWriteObject, repositoryParam);
        }

        logger.debug("Exiting beforeDbWrite of CertificateBaseDbHandler");

    }

    public void beforeCreateCertificate(T entity, RepositoryParam repositoryParam) {
        extractAndEncryptCertificate(entity);
    }

    public void beforeEditCertificate(T entity, RepositoryParam repositoryParam) {

        // An unmasked certificate is treated as new certificate text to parse and encrypt; a
        // masked one keeps what is already stored.
        if (!entity.getCert().isMasked()) {
            // user is updating certificate section
            extractAndEncryptCertificate(entity);

        } else {
            // user is updating non-certificate fields
            CertificateBase certificateFromDB = getCertificateFromDB(entity.getUuid(), repositoryParam);
            // Copies the stored ciphertext as is, so it is not encrypted a second time.
            entity.getCert().setEncryptedString(certificateFromDB.getCert().getEncryptedString());

            // Copy the read only certificate fields from the stored certificate
            entity.setIssuerCommonName(certificateFromDB.getIssuerCommonName());
            entity.setIssuerCountry(certificateFromDB.getIssuerCountry());
            entity.setIssuerLocality(certificateFromDB.getIssuerLocality());
            entity.setIssuerOrganization(certificateFromDB.getIssuerOrganization());
            entity.setIssuerOrganizationUnit(certificateFromDB.getIssuerOrganizationUnit());
            entity.setIssuerState(certificateFromDB.getIssuerState());
            entity.setSubjectCommonName(certificateFromDB.getSubjectCommonName());
            entity.setSubjectCountry(certificateFromDB.getSubjectCountry());
            entity.setSubjectDistinguishedName(certificateFromDB.getSubjectDistinguishedName());
            entity.setSubjectLocality(certificateFromDB.getSubjectLocality());
            entity.setSubjectOrganization(certificateFromDB.getSubjectOrganization());
            entity.setSubjectOrganizationUnit(certificateFromDB.getSubjectOrganizationUnit());
            entity.setSubjectState(certificateFromDB.getSubjectState());
            // Validity dates also come from the stored copy, together with the other fields that
            // extractAndEncryptCertificate would otherwise have filled in.
            entity.setValidityStartDate(certificateFromDB.getValidityStartDate());
            entity.setValidityEndDate(certificateFromDB.getValidityEndDate());

        }
    }

    public void extractAndEncryptCertificate(T entity) {
        // populateCertificate receives the entity while its cert string is still unencrypted, so
        // it must run before the next line replaces that string.
        CertificateUtils.populateCertificate(entity);
        // The same field holds plain text on input and ciphertext on output, so calling this twice
        // on one entity encrypts twice.
        entity.getCert().setEncryptedString(EncryptionUtil.encrypt(entity.getCert().getEncryptedString()));
    }

    public void encryptKey(T entity) {
        // Encrypts the private key string in place, in the same way as the certificate.
        entity.getPrivateKey().setEncryptedString(EncryptionUtil.encrypt(entity.getPrivateKey().getEncryptedString()));
    }

    /**
     * Subclasses look up their concrete certificate type by uuid; it is called only on edits with
     * a masked certificate.
     */
    public abstract CertificateBase getCertificateFromDB(String uuid, RepositoryParam repositoryParam);

}
