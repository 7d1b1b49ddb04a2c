/*
 * Prepares internal certificates before they are stored. On create, it settles the certificate
 * type, generates a self-signed key pair and certificate when that type is chosen, runs the parent
 * create handling, and then encrypts the private key. On edit, it runs the parent handling first.
 * It then either encrypts a newly supplied key or, when the key arrives masked, copies the
 * encrypted key from the stored copy returned by getCertificateFromDB.
 */
package com.cisco.ngfw.onbox.backend.repositories.dbeventhandlers;

import com.cisco.ngfw.onbox.backend.repositories.RepositoryParam;
import com.cisco.ngfw.onbox.backend.repositories.util.CertificateUtils;
import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.models.CertificateBase;
import com.cisco.ngfw.onbox.models.InternalCertificateBase;
import com.cisco.ngfw.onbox.models.InternalCertificateType;
import com.cisco.ngfw.utils.CertUtils;

import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class InternalCertificateDbEventHandlerBase extends CertificateBaseDbEventHandler {

    private static Logger logger = LoggerFactory.getLogger(InternalCertificateDbEventHandlerBase.class);
    /**
     * Number of years added to the start date to get the end date of a generated self-signed
     * certificate.
     */
    static final int FIVE_YEARS = 5;

    /*
     * (non-Javadoc)
     * @see com.cisco.ngfw.onbox.backend.repositories.dbeventhandlers.CertificateBaseDbEventHandler#
     * beforeCreateCertificate(com.cisco.ngfw.onbox.models.CertificateBase,
     * com.cisco.ngfw.onbox.backend.repositories.RepositoryParam)
     */
    @Override
    public void beforeCreateCertificate(CertificateBase entity, RepositoryParam repositoryParam) {
                InternalCertificateBase internalCertificateBase = (InternalCertificateBase)entity;
        // Certificate type will be null during upgrade from prior versions where its one single type of certificate.

        if(isUpgradeAndCertTypeNull(internalCertificateBase,repositoryParam)){
            internalCertificateBase.setCertType(InternalCertificateType.UPLOAD);
        }

        // Example: a client create with a null type throws VAL.certTypeEmpty. The same entity
        // written internally gets UPLOAD instead and continues.
        if (null == internalCertificateBase.getCertType()) {
            logger.error("Certificate Type should be provided.");
            throw new ApplicationException("VAL.certTypeEmpty");
        }

        // Generation runs before the parent handling and before encryptKey, so the generated
        // certificate and key are already on the entity for both steps.
        if (internalCertificateBase.getCertType() == InternalCertificateType.SELFSIGNED) {
            generateSelfSignedCert(entity);
        }
        super.beforeCreateCertificate(entity, repositoryParam);

        // Runs after both generation and the parent handling, so uploaded and generated keys alike
        // are encrypted before storage.
        encryptKey(entity);
    }

    /*
     * Check if current path is an Upgrade Invocation and certificate type is null.
     * This will happen when the older version certificates are being upgraded and added.
     */
    private boolean isUpgradeAndCertTypeNull(InternalCertificateBase internalCertificateBase, RepositoryParam repositoryParam){
        if(!repositoryParam.isFromClientRequest() && (null == internalCertificateBase.getCertType())){
            logger.info("Upgrade Path Invoked from Repository.");
            return true;
        }
        return false;
    }

    /*
     * (non-Javadoc)
     * @see com.cisco.ngfw.onbox.backend.repositories.dbeventhandlers.CertificateBaseDbEventHandler#
     * beforeEditCertificate(com.cisco.ngfw.onbox.models.CertificateBase,
     * com.cisco.ngfw.onbox.backend.repositories.RepositoryParam)
     */
    @Override
    public void beforeEditCertificate(CertificateBase entity, RepositoryParam repositoryParam) {
        super.beforeEditCertificate(entity, repositoryParam);

        // Actual private key is passed
        if (!entity.getPrivateKey().isMasked()) {
            encryptKey(entity);
        } else {

            // Masked private key is passed, so replace with the stored encrypted key from DB.
            CertificateBase certificateFromDB = getCertificateFromDB(entity.getUuid(), repositoryParam);
            // A masked key carries no real key, so the stored encrypted form is reused. This
            // requires a stored certificate with the same UUID to exist.
            entity.getPrivateKey().setEncryptedString(certificateFromDB.getPrivateKey().getEncryptedString());
        }
    }

    private void generateSelfSignedCert(CertificateBase entity) {

        // 1. Generate Subject/Issuer DN
        String subjectDN = CertificateUtils.generateSubjectDNString(entity);

        // 2. Start & End Dates
        Date validityStartData = new Date();
        Calendar calendar = new GregorianCalendar();
        calendar.setTime(validityStartData);
        // The end is the start plus five calendar years, with the same month, day and time of day.
        calendar.add(Calendar.YEAR, FIVE_YEARS);
        Date validityEndDate = calendar.getTime();

        // The generated certificate is requested without the CA extension.
        boolean caExtension = false;

        KeyPair keyPair = CertUtils.generateKeyPair();
        // The PEM private key is placed on the entity here and is encrypted later by encryptKey in
        // beforeCreateCertificate.
        entity.setPrivateKey(CertificateUtils.getPEMFormattedRSAPrivateKey(keyPair.getPrivate()));
        // subjectDN is passed as both subject and issuer because the certificate signs itself.
        X509Certificate x509Certificate = CertUtils.generateSelfSignCertificate(keyPair, subjectDN, subjectDN, validityStartData, validityEndDate, caExtension);

        entity.setCert(CertificateUtils.getPEMFormattedCertString(x509Certificate));
    }


}
